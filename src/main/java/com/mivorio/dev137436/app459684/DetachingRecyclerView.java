/*
 * A RecyclerView that lets go of its adapter as soon as the view leaves its window, so this view
 * no longer references the adapter or its item views.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Release the adapter when the view is detached from its window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the current item views while it
        // detaches the adapter.
        swapAdapter(null, true);
    }
}
