/*
 * Answers connectivity and storage questions through the application context's ConnectivityManager
 * and through Environment, querying the current state afresh on every call.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage conditions for the download cache. Called without a Context, also from
 * worker threads.
 */
final class NetworkChecker {

    private NetworkChecker() {}

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isOnline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // No active network, as in airplane mode, counts as offline.
        return network != null && network.isConnected();
    }

    /** Cached files can be trusted only while the storage they are on is readable. */
    static boolean isPreloadEnabled() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts too, because reading cached files needs no write access.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads start by themselves only on a network that is not metered. */
    static boolean canUseCellNetwork() {
        // True only when online on an unmetered network such as typical Wi-Fi; any metered network
        // gives false.
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }
}
