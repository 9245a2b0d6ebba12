package com.amazon.dcp.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

/**
 * Wraps the {@link ConnectivityManager} of the device so that it can be replaced.
 */
public class ConnectivityManagerWrapper {

    private final ConnectivityManager mConnectivityManager;

    @Inject
    public ConnectivityManagerWrapper(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return The active network, or null if there is none.
     * @see ConnectivityManager#getActiveNetworkInfo()
     */
    public NetworkInfoWrapper getActiveNetworkInfo() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info == null ? null : new NetworkInfoWrapper(info);
    }
}
