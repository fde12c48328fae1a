/*
 * Singleton over the system ConnectivityManager: init stores it, isNetworkConnected asks it for
 * the active network, and release drops it again.
 */
package com.valletor.thermostat.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network connection.
 */
public class NetManager {

    private static final NetManager sInstance = new NetManager();

    private ConnectivityManager mConnectivityManager;

    public static NetManager instance() {
        return sInstance;
    }

    public void init(Context context) {
        // Fetched through the application context, so the singleton does not keep the calling
        // activity.
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * False until init and after release.
     */
    public boolean isNetworkConnected() {
        // The field is read once, so the null check and the call below use the same reference even
        // if release runs in between.
        ConnectivityManager manager = mConnectivityManager;
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return info != null && info.isConnected();
    }

    public void release() {
        mConnectivityManager = null;
    }
}
