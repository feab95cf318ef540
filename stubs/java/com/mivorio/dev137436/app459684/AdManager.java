package com.mivorio.dev137436.app459684;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the radio screen fronts: that service is not rebuilt here, and
 * this class shows no ad. The ad container is left as it is.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
