/*
 * Tests syncing the string maps of namespace ns against the test service: uploaded maps come back
 * after local storage is cleared, per-dataset sync and map deletion reach the service, paged
 * listings are read in full, a signed-out client fails, and stopping the synchronizer fails a
 * download that is waiting to retry. done waits on a sync Future, while map and names build values
 * to compare; NotificationsTest reuses done and map.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.identity.auth.device.api.SignInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SyncTestSupport {

    private static final String ACCOUNT = SignInStore.getInstance(null).getAccountId();

    @Test
    public void uploadedMapsComeBackAfterClearingLocalStorage() throws Exception {
        startService(50);
        onWorker(() -> {
            putAndFlush("a", "k1", "v1", "k2", "v2");
            putAndFlush("b", "k3", "v3");
            assertTrue(done(store().upload()));
            assertTrue(done(store().synchronize()));
            SyncableDataStore.clearLocalStorage(app);
            // After clearing, this download is the only source of the maps, so equal contents
            // prove the upload stored them.
            assertTrue(done(store().download()));
            assertEquals(map("k1", "v1", "k2", "v2"), new HashMap<>(store().openOrCreateStringMap("a")));
            assertEquals(map("k3", "v3"), new HashMap<>(store().openOrCreateStringMap("b")));
            return null;
        });
    }

    @Test
    public void perDatasetSyncAndDeletionReachTheService() throws Exception {
        startService(50);
        onWorker(() -> {
            putAndFlush("a", "k1", "v1");
            putAndFlush("b", "k2", "v2");
            assertTrue(done(store().synchronize(DatasetType.StringMap, "a")));
            assertTrue(done(store().synchronize()));
            store().deleteMap("b");
            // the upload deletes "b" on the service before the next download asks for it
            assertTrue(done(store().upload()));
            SyncableDataStore.clearLocalStorage(app);
            assertTrue(done(store().download()));
            // Only a remains after the download, showing the deletion of b reached the service.
            assertEquals(Set.of("a"), names(store().openDirectory()));
            assertEquals(map("k1", "v1"), new HashMap<>(store().openOrCreateStringMap("a")));
            return null;
        });
    }

    @Test
    public void pagesOfDatasetsAndRecordsAreAllRead() throws Exception {
        // Started with 2 rather than 50, while map a holds five keys and the namespace three maps,
        // so the download reads several pages.
        startService(2);
        onWorker(() -> {
            putAndFlush("a", "k1", "v1", "k2", "v2", "k3", "v3", "k4", "v4", "k5", "v5");
            putAndFlush("b", "k6", "v6");
            putAndFlush("c", "k7", "v7");
            assertTrue(done(store().upload()));
            SyncableDataStore.clearLocalStorage(app);
            assertTrue(done(store().download()));
            assertEquals(Set.of("a", "b", "c"), names(store().openDirectory()));
            assertEquals(map("k1", "v1", "k2", "v2", "k3", "v3", "k4", "v4", "k5", "v5"),
                    new HashMap<>(store().openOrCreateStringMap("a")));
            return null;
        });
    }

    @Test
    public void signedOutClientIsRefused() throws Exception {
        startService(50);
        // a refusal holds the next call back for the server backoff
        setSetting("com.amazon.device.sync.EXP_BACKOFF_SERVER_MIN", "10");
        // finally restores the account read at class load, so the other tests stay signed in.
        SignInStore.setSignedInAccount(null);
        try {
            onWorker(() -> {
                putAndFlush("a", "k1", "v1");
                assertFalse(done(store().upload()));
                assertFalse(done(store().download()));
                return null;
            });
        } finally {
            SignInStore.setSignedInAccount(ACCOUNT);
        }
    }

    @Test
    public void stoppingWhileADownloadAwaitsItsRetryFailsIt() throws Exception {
        // nothing listens on the test base's port: the download fails and waits a second for its retry
        setSetting("com.amazon.device.sync.EXP_BACKOFF_NETWORK_MIN", "1000");
        setSetting("com.amazon.device.sync.EXP_BACKOFF_NETWORK_MAX", "1000");
        Future<Boolean> download = onWorker(() -> store().download());
        // 300 ms falls inside the one-second retry wait, so stop is called while the download is
        // still waiting.
        Thread.sleep(300);
        Synchronizer.getInstance().stop();
        assertFalse(done(download));
    }

    private SyncableDataStore store() {
        return SyncableDataStore.getInstance(app, "ns");
    }

    private void putAndFlush(String name, String... keysAndValues) throws Exception {
        SyncableStringMap m = store().openOrCreateStringMap(name);
        m.putAll(map(keysAndValues));
        m.flush();
    }

    static boolean done(Future<Boolean> future) throws Exception {
        // The 30-second bound makes a stuck sync fail the test instead of hanging it.
        return future.get(30, TimeUnit.SECONDS);
    }

    static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Reads the arguments as key, value pairs: map("k1", "v1", "k2", "v2") gives {k1=v1,
        // k2=v2}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Set<String> names(Iterable<SyncableDatasetInfo> directory) {
        Set<String> names = new HashSet<>();
        for (SyncableDatasetInfo info : directory) {
            // Names go into a set, so comparisons ignore the directory's order.
            names.add(info.getName());
        }
        return names;
    }
}
