/*
 * Performs one-time sync start-up for an application: it initializes the shared framework, injects
 * this object's fields, sets sign-in scopes when needed, starts the Synchronizer with a cleanup
 * task and registers a connectivity receiver. These steps depend on running in this order.
 */
package com.amazon.device.sync;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.FrameworkInit;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.auth.LwaAccountManager;

public final class SyncInit {
    private static final String TAG = "Sync";

    private static final FrameworkInit FRAMEWORK_INIT = new FrameworkInit();

    @Inject
    private DCPLog mLog;

    @Inject
    private SyncNetworkStateListener mSyncNetworkStateListener;

    @Inject
    private DcpAccountManager mDcpAccountManager;

    /**
     * Initializes the framework, the synchronizer and the network state listener.
     * @param app needed to initialise context and preferences.
     */
    public void onCreate(final Application app) {
        FRAMEWORK_INIT.onCreate(app);
        // Injection fills the @Inject fields, so mLog and the others are null until this line;
        // framework init must run first.
        SyncGuiceHelper.injectMembers(app, this);
        mLog.pushTag(TAG);

        // Scopes are set only when the injected account manager is the LWA one.
        if ( mDcpAccountManager instanceof LwaAccountManager ) {
            mLog.i("Setting Scopes for LWA");
            ((LwaAccountManager)mDcpAccountManager)
                    .setScopes(new String[]{"whispersync:sync"});
        }

        final Context context = app.getApplicationContext();
        // The runnable clears stuck operations from the database; Synchronizer decides when it
        // runs.
        Synchronizer.initialize(context, new Runnable() {

            @Override
            public void run() {
                final CleanupStuckOperationsDBOperation op =
                        new CleanupStuckOperationsDBOperation(context);
                op.execute();
            }
        });
        registerSyncUpdateListenerWithIntents(context);
    }

    /**
     *Registers sync listeners using intents - example network state change
     */
    private void registerSyncUpdateListenerWithIntents(Context context) {
        registerSyncUpdateListenerWithConnectivityChangeIntent(context);
    }

    /**
     * Registers Synchronizer to network change intent
     */
    private void registerSyncUpdateListenerWithConnectivityChangeIntent(Context context) {
        final IntentFilter connectivityChangeIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the receiver is not tied to an activity's
        // lifecycle.
        context.registerReceiver(mSyncNetworkStateListener, connectivityChangeIntentFilter);
    }
}
