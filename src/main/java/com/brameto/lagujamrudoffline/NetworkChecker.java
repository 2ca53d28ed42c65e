/*
 * Reports whether the device has a connected active network, through a context saved once by init.
 */
package com.brameto.lagujamrudoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it the app's context.
 */
public class NetworkChecker {
    private static Context context;

    static void init(Context context) {
        // The application context is kept, so the static field holds no activity.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        // Needs init to have run first.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
