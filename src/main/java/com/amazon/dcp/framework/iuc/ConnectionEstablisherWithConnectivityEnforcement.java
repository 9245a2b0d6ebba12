package com.amazon.dcp.framework.iuc;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.amazon.dcp.framework.ConnectivityEnforcer;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.WifiManagerWrapper;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

/**
 * Establisher that ensures connectivity is available before actually performing
 * connection. In other words if connectivity is not available performs the
 * wait for connectivity (using {@link ConnectivityEnforcer}).
 * <p>
 * The returned connection can be used only once and must be fully disconnected
 * after that.
 * <p>
 * Hint: {@link ConnectionWrapper} can be used to wrap the result.
 *
 */
final class ConnectionEstablisherWithConnectivityEnforcement extends ChainedConnectionEstablisher {
    private static final String TAG = ConnectionEstablisherWithConnectivityEnforcement.class.getName();

    private final ConnectionLogger mLogger;

    @Inject
    private Tracer mTracer;

    @Inject
    private WifiManagerWrapper mWifiManager;

    @Inject
    private Context mContext;

    @Inject
    private ConnectivityManagerWrapper mConnectivityManager;

    // Cache from the builder:
    private final long mConnectivityTimeoutMs;
    private final int mNetworkType;

    /**
     * Instances of this class are produced by the factory in this class.
     */
    private ConnectionEstablisherWithConnectivityEnforcement(
            final long connectivityTimeoutMs,
            final int networkType,
            final ConnectionLogger logger) {
        mConnectivityTimeoutMs = connectivityTimeoutMs;
        mNetworkType = networkType;
        mLogger = logger;
    }

    @Override
    protected URLConnection doEstablish(final ConnectionFactory factory) {
        URLConnection retval;
        WifiManagerWrapper.WifiLockWrapper lock = acquireWifiLock();
        try {
            if (tryEnforceConnectivity()) {
                retval = super.doEstablish(factory);
                retval = createWrapperToReleaseLock(retval, lock);
                /* If this runs successfully we expect the lock be released
                 * in the returned connection and nulling here saves one redundant
                 * reference count check. */
                lock = null;
            } else {
                //no network: no connection
                retval = FailedConnection.create(factory.createConnection(),
                        new NoNetworkException(), mLogger);
            }
        } finally {
            /* If this does not run successfully we expect the lock to be
             * released here. */
            if (lock != null) {
                lock.release();
            }
        }
        return retval;
    }

    private boolean tryEnforceConnectivity() {
        return mTracer.traceOnCurrentThread(Tracer.Traces.WAIT_FOR_CONNECTIVITY,
                new BaseTracer.NotThrowingCallable<Boolean>() {
                    @Override
                    public Boolean call() {
                        final ConnectivityEnforcer enforcer = getConnectivityEnforcer();
                        return enforcer.waitForConnectivity();
                    }
                });
    }

    private ConnectivityEnforcer getConnectivityEnforcer() {
        final ConnectivityEnforcer.Builder builder = new ConnectivityEnforcer.Builder();
        builder.setWaitForConnectivityTimeout(mConnectivityTimeoutMs, TimeUnit.MILLISECONDS);
        builder.setConnectivityManager(mConnectivityManager);
        builder.setNetworkType(mNetworkType);
        builder.setContext(mContext);
        return builder.build();
    }

    private WifiManagerWrapper.WifiLockWrapper acquireWifiLock() {
        final WifiManagerWrapper.WifiLockWrapper lock = mWifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL, TAG);
        lock.acquire();
        return lock;
    }

    private URLConnection createWrapperToReleaseLock(
            URLConnection connection, final WifiManagerWrapper.WifiLockWrapper lock) {
        final ConnectionWrapper wrapper = new ConnectionWrapper(connection.getURL()) {
            @Override
            public void disconnect() {
                try {
                    super.disconnect();
                } finally {
                    if (lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        };
        wrapper.putInnerConnection(connection);
        return wrapper;
    }

    /** Factory for establisher providers. */
    public static final class Factory {
        @Inject
        private ContextScopedRoboInjector mInjector;

        @Inject
        private Factory() {
            //private constructor - for guice only - use guice to instantiate this factory
        }

        public ConnectionEstablisherWithConnectivityEnforcement create(long connectivityTimeoutMs,
                int networkType, ConnectionLogger logger) {
            ConnectionEstablisherWithConnectivityEnforcement retval =
                    new ConnectionEstablisherWithConnectivityEnforcement(
                    connectivityTimeoutMs, networkType, logger);
            mInjector.injectMembers(retval);
            return retval;
        }
    }
}
