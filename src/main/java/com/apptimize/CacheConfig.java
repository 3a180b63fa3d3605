/*
 * Decides whether to act offline: a forced flag wins outright, and otherwise the active network is
 * checked.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class CacheConfig {
    private final Context context;
    private final boolean offline;

    CacheConfig(Context context, boolean offline) {
        // Keeps the application context, so an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.offline = offline;
    }

    @SuppressWarnings("deprecation")
    boolean isOffline() {
        if (offline) {
            return true;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network counts as online; only an active
        // network that is not connected reads as offline.
        return network != null && !network.isConnected();
    }
}
