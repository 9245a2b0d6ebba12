package com.amazon.device.sync;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Injector;
import com.amazon.roboguice.RoboGuice;

/**
 * Base receiver that injects its members through the RoboGuice injector of the sync namespace
 * before handing the broadcast to {@link #handleReceive(Context, Intent)}.
 */
class SyncBroadcastReceiver extends BroadcastReceiver {

    protected final String mNamespace;

    public SyncBroadcastReceiver() {
        mNamespace = "amazon.device.sync";
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Injector injector =
            RoboGuice.getBaseApplicationInjector(mNamespace, (Application) context.getApplicationContext());

        injector.injectMembers(this);
        handleReceive(context, intent);
    }

    protected void handleReceive(Context context, Intent intent) { }
}
