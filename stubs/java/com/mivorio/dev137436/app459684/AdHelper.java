// Stand-in for the ad service: it shows no ad and leaves the ad container as it is.
package com.mivorio.dev137436.app459684;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }
}
