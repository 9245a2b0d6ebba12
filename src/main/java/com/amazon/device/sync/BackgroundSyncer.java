package com.amazon.device.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;

/**
 * BackgroundSyncer receives push notifications and starts
 * BackgroundSyncService.<br/><br/>
 *
 * This BroadCastReceiver must be registered in the AndroidManifest.xml file to
 * enable background syncing.
 *
 *
 */
public class BackgroundSyncer extends BroadcastReceiver {

    @Inject
    DCPLog mLog;

    /**
     * Called when the BackgroundSyncer receives an Intent broadcast.
     * @param context
     *            The Context in which the receiver is running.
     * @param intent
     *            The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncGuiceHelper.injectMembers(context, this);
        mLog.i("Received background sync message: %s", intent);

        // start the BackgroundSyncService with the intent. The Bundle
        // will be retrieved in the service onHandleIntent method.
        Intent bgSyncIntent = new Intent(context, BackgroundSyncService.class);

        bgSyncIntent.setAction(intent.getAction());
        bgSyncIntent.putExtras(intent);
        context.startService(bgSyncIntent);
    }
}
