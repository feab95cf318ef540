package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.TypedArray;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The application's label. The name is plain text, so the accent colour that callers pass does
     * not change it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's colorAccent, or -1 when the theme sets none.
     */
    public static int getAccentColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return array.getColor(0, -1);
        } finally {
            array.recycle();
        }
    }
}
