/*
 * Static network checks that read the active network from the system ConnectivityManager through
 * the shared context field. That field must be set before either check runs, or getActiveNetwork
 * throws a NullPointerException. No active network counts as disconnected.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code without a Context at hand; AudioCacheService sets the application
 * context when it is created.
 */
public final class ConnectivityUtil {
    static Context context;

    private ConnectivityUtil() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isMobileOrWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // Other connected types, such as ethernet, report false here.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
