/*
 * A Glide module that asks Glide to prefer ARGB_8888 bitmaps when decoding and registers no extra
 * components.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    // Prefer ARGB_8888 when decoding images.
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * This method is left empty, so Glide keeps its default registered components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
