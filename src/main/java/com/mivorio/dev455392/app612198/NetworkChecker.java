package com.mivorio.dev455392.app612198;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether on Wi-Fi. AudioCacheService hands it the
 * application context when it starts; until then it reports no network.
 */
public class NetworkChecker {
    private static Context context;

    static void init(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
