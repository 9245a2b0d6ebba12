package com.amazon.dcp.framework;

import android.net.NetworkInfo;

/**
 * Wraps a {@link NetworkInfo} so that it can be replaced.
 */
public class NetworkInfoWrapper {

    private final NetworkInfo mNetworkInfo;

    public NetworkInfoWrapper(NetworkInfo networkInfo) {
        mNetworkInfo = networkInfo;
    }

    /**
     * @see NetworkInfo#isConnected()
     */
    public boolean isConnected() {
        return mNetworkInfo.isConnected();
    }

    /**
     * @see NetworkInfo#getType()
     */
    public int getType() {
        return mNetworkInfo.getType();
    }
}
