package com.mivorio.dev137436.app459684;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The theme the manifest gives the activity, else the application's theme. */
    public static int getThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0)
                        .getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: fall back to the application's theme.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
