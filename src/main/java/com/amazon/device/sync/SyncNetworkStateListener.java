package com.amazon.device.sync;

import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.framework.DCPSingleton;

/**
 * Receives intents when network changes.
 * Notifies Synchronizer of network change so it can adjust it's behavior based on connectivity
 */
@DCPSingleton
class SyncNetworkStateListener extends SyncBroadcastReceiver {

    private long mLastNetworkStateChanged = 0;

    @Override
    public void handleReceive(Context context, Intent intent) {
        mLastNetworkStateChanged = System.currentTimeMillis();

        Synchronizer synchronizer = Synchronizer.getInstance();
        synchronizer.onNetworkChanged();
    }

    long getLastNetworkStateChanged() {
        return mLastNetworkStateChanged;
    }
}
