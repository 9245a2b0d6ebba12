package com.amazon.device.sync;

import android.app.Application;

import com.amazon.whispersync.service.SyncServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the library as a host app does (SyncInit from Application.onCreate), runs the public
 * calls on a worker thread, and resets the process-wide state between tests.
 */
public abstract class SyncTestSupport {

    protected Application app;
    protected SyncServiceStandIn service;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    @Before
    public void startLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetSynchronizer();
        // no test reaches the code's default remote base URI: nothing listens on this port
        setSetting("com.amazon.device.sync.SYNC_BASE_URI", "http://127.0.0.1:9/");
        new SyncInit().onCreate(app);
        awaitSynchronizerStarted();
    }

    @After
    public void stopLibrary() throws Exception {
        onWorker(() -> {
            SyncableDataStore.clearLocalStorage(app);
            return null;
        });
        Notifications.clear();
        resetSynchronizer();
        if (service != null) {
            service.stop();
        }
        mWorker.shutdownNow();
    }

    /** Starts the sync service stand-in and points the base-URI setting at it. */
    protected void startService(int pageSize) throws Exception {
        service = SyncServiceStandIn.start(pageSize);
        setSetting("com.amazon.device.sync.SYNC_BASE_URI", service.getBaseUri());
    }

    protected void setSetting(String key, String value) {
        app.getSharedPreferences("dcp_settings", 0).edit().putString(key, value).commit();
    }

    /** Public calls refuse the main thread: run them as an app must. */
    protected <T> T onWorker(Callable<T> call) throws Exception {
        return mWorker.submit(call).get(60, TimeUnit.SECONDS);
    }

    /**
     * The start hands the Synchronizer's start-up task to a thread of its own; until it has run,
     * every sync call returns a future that is already false.
     */
    private static void awaitSynchronizerStarted() throws Exception {
        Field executor = Synchronizer.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        Field started = ParallelNetworkOperationsExecutor.class.getDeclaredField("mStarted");
        started.setAccessible(true);
        AtomicBoolean isStarted = (AtomicBoolean) started.get(executor.get(Synchronizer.getInstance()));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!isStarted.get()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("the Synchronizer did not start");
            }
            Thread.sleep(10);
        }
    }

    private static void resetSynchronizer() throws Exception {
        Field instance = Synchronizer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Synchronizer old = (Synchronizer) instance.get(null);
        if (old != null) {
            old.stop();
            instance.set(null, null);
        }
    }
}
