/*
 * Checks how conflicts arise and are resolved in a syncable string map in namespace "ns". One
 * client writes and syncs four keys and then deletes one. Local storage is then wiped and the same
 * map is rewritten with different values, so every key conflicts. The test resolves each conflict
 * by put or remove and confirms that the local map and a fresh download agree.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.SyncTest.done;
import static com.amazon.device.sync.SyncTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConflictTest extends SyncTestSupport {

    @Test
    public void conflictShowsAndPuttingEitherValueOrRemovingResolvesIt() throws Exception {
        startService(50);
        onWorker(() -> {
            // another client writes the keys (k4 then deleted); this client, which never downloaded them, changes them too
            SyncableStringMap cloud = writeAndSync(map("k1", "cloud1", "k2", "cloud2", "k3", "cloud3", "k4", "cloud4"));
            cloud.remove("k4");
            cloud.flush();
            assertTrue(done(cloud.synchronize()));
            // Wiping local storage makes this client look like one that never downloaded the cloud
            // values.
            SyncableDataStore.clearLocalStorage(app);
            SyncableStringMap m = writeAndSync(map("k1", "local1", "k2", "local2", "k3", "local3", "k4", "local4"));

            // For k4 the cloud side is the deletion, so its value is null and its flag is true;
            // the three value conflicts have both flags false.
            assertEquals(Set.of(conflict("k1"), conflict("k2"), conflict("k3"),
                    new Conflict<>(new SimpleImmutableEntry<>("k4", "local4"), false, new SimpleImmutableEntry<>("k4", null), true)),
                    m.getConflicts());

            m.put("k1", "cloud1");
            m.put("k2", "local2");
            m.remove("k3");
            m.remove("k4");
            m.flush();
            assertTrue(done(m.synchronize()));
            m.fetch();
            assertEquals(0, m.getConflicts().size());
            // k1 took the cloud value and k2 kept the local one, while the removed k3 and k4 are
            // absent.
            assertEquals(map("k1", "cloud1", "k2", "local2"), new HashMap<>(m));

            SyncableDataStore.clearLocalStorage(app);
            // A fresh download from empty storage shows that the resolution reached the service.
            assertTrue(done(store().download()));
            assertEquals(map("k1", "cloud1", "k2", "local2"), new HashMap<>(store().openOrCreateStringMap("m")));
            return null;
        });
    }

    private SyncableDataStore store() {
        return SyncableDataStore.getInstance(app, "ns");
    }

    /**
     * Opens map "m", writes and flushes the values, and requires the sync to finish. It then
     * fetches and returns the same map.
     */
    private SyncableStringMap writeAndSync(Map<String, String> values) throws Exception {
        SyncableStringMap m = store().openOrCreateStringMap("m");
        m.putAll(values);
        m.flush();
        assertTrue(done(m.synchronize()));
        m.fetch();
        return m;
    }

    private static Conflict<Map.Entry<String, String>> conflict(String key) {
        // e.g. "k2" gives "2", so the expected conflict pairs local2 with cloud2.
        String n = key.substring(1);
        return new Conflict<>(new SimpleImmutableEntry<>(key, "local" + n), false,
                new SimpleImmutableEntry<>(key, "cloud" + n), false);
    }
}
