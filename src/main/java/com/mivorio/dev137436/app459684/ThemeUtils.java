package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    /** Text colours on dark and on light backgrounds, white and black at 87% opacity. */
    private static final int LIGHT_TEXT = 0xDFFFFFFF;
    private static final int DARK_TEXT = 0xDF000000;

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute of the context's theme points at, or 0 when the theme
     * does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary that the given theme or style sets, black when it sets none.
     */
    public static int getPrimaryColor(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{R.attr.colorPrimary});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    /**
     * A text colour readable on the given background: dark text on light colours, light text on
     * dark ones.
     */
    public static int getContrastColor(int background) {
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        return luminance > 127.5 ? DARK_TEXT : LIGHT_TEXT;
    }

    /**
     * The opaque colour that overlay, drawn with its own alpha over the given background, shows.
     */
    public static int adjustColor(int background, int overlay) {
        float alpha = Color.alpha(overlay) / 255f;
        return Color.rgb(blend(Color.red(background), Color.red(overlay), alpha),
                blend(Color.green(background), Color.green(overlay), alpha),
                blend(Color.blue(background), Color.blue(overlay), alpha));
    }

    private static int blend(int under, int over, float alpha) {
        return Math.round(over * alpha + under * (1f - alpha));
    }
}
