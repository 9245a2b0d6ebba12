/*
 * Tests the local side of SyncableDataStore. It covers which map names a directory lists, what
 * deleting maps and clearing local storage do, and how deleting a synced map is queued for the
 * server. It also covers how the reference-based registries of stores and maps treat a stale
 * reference.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest extends SyncTestSupport {

    @Test
    public void directoryListsTheNamespaceAndDeletionAndClearingRemoveMaps() throws Exception {
        onWorker(() -> {
            SyncableDataStore store = SyncableDataStore.getInstance(app, "ns");
            fill(store, "a", "b", "c");
            // A map in another namespace must not show up in the directory for ns.
            fill(SyncableDataStore.getInstance(app, "other"), "x");
            SyncableDataDirectory dir = store.openDirectory();
            assertEquals(set("a", "b", "c"), names(dir));

            store.deleteMap("a");
            store.deleteMaps(set("b"));
            // The directory opened before the deletions already reflects both of them, whether a
            // map was removed by name or by set.
            assertEquals(set("c"), names(dir));
            dir.close();
            assertEquals(set("c"), names(store.openDirectory()));
            // Reopening a deleted name gives an empty map, and its old entry k=a is gone.
            assertTrue(store.openOrCreateStringMap("a").isEmpty());

            SyncableDataStore.clearLocalStorage(app);
            // Clearing local storage removes the database file itself.
            assertFalse(SyncDb.getDbFile(app).exists());
            // Every listed call on the store obtained before clearing must throw
            // IllegalStateException.
            expectIllegalState(store::openDirectory, () -> store.openOrCreateStringMap("c"),
                    () -> store.deleteMap("c"), store::synchronize);
            SyncableDataStore fresh = SyncableDataStore.getInstance(app, "ns");
            // After clearing, getInstance hands out a new store, and that store starts empty.
            assertNotSame(store, fresh);
            assertTrue(fresh.openDirectory().isEmpty());
            assertTrue(fresh.openOrCreateStringMap("c").isEmpty());
            return null;
        });
    }

    @Test
    public void deletingASyncedMapQueuesItsDeletionAndDropsOnlyItsConflicts() throws Exception {
        onWorker(() -> {
            // Seeds datasets a and b of namespace ns directly in the database, with one conflict
            // each.
            SQLiteDatabaseWrapper db = SyncDb.open(app);
            long nsId = NamespacesTable.getIdOrCreate(db, "ns");
            long a = SyncDbTest.snapshotDataset(db, nsId, "a");
            long b = SyncDbTest.snapshotDataset(db, nsId, "b");
            // b's record row id equals a's dataset id: a drop by record id would take b's conflict
            assertEquals(a, SyncDbTest.conflict(db, b, "kb"));
            SyncDbTest.conflict(db, a, "ka");
            db.close();

            SyncableDataStore store = SyncableDataStore.getInstance(app, "ns");
            assertEquals(set("a", "b"), names(store.openDirectory()));
            store.deleteMap("a");

            db = SyncDb.open(app);
            // Deleting a drops its conflict ka, while b keeps kb.
            assertEquals(0, new ConflictRecordsTable(db, a).getRecords().size());
            assertEquals(set("kb"), new ConflictRecordsTable(db, b).getRecords().keySet());
            PendingDatasetsTable pending = new PendingDatasetsTable(db, "ns", nsId);
            // The deletion is recorded as pending: a is listed as deleted offline, and its record
            // ka is queued with the deleted flag set.
            assertEquals(set("a"), pending.getDatasetsDeletedOffline().keySet());
            Record deleted = new PendingRecordsTable(db, pending.getId("a")).getRecords().get("ka");
            assertTrue(deleted.isIsDeleted());
            db.close();
            assertEquals(set("b"), names(store.openDirectory()));
            return null;
        });
    }

    @Test
    public void aReferenceQueuedAfterItsReplacementLeavesTheReplacementOpen() throws Exception {
        onWorker(() -> {
            // the collector clears a reference, a new instance takes its name, then the reference is queued
            SyncableDataStore.getInstance(app, "ns");
            // The registry is static, so no store instance is passed.
            Reference<?> storeRef = registered(null, "NAMESPACE_TO_DATASTORE", "ns");
            storeRef.clear();
            SyncableDataStore store = SyncableDataStore.getInstance(app, "ns");
            // The cleared reference is queued only after the replacement is registered under the
            // same name.
            storeRef.enqueue();
            // Two calls in a row both return the replacement, so the queued stale reference did
            // not displace it.
            assertSame(store, SyncableDataStore.getInstance(app, "ns"));
            assertSame(store, SyncableDataStore.getInstance(app, "ns"));

            store.openOrCreateStringMap("a");
            // The same sequence is repeated for a map in the store's own mOpenedMaps registry.
            Reference<?> mapRef = registered(store, "mOpenedMaps", "a");
            mapRef.clear();
            SyncableStringMap map = store.openOrCreateStringMap("a");
            mapRef.enqueue();
            assertSame(map, store.openOrCreateStringMap("a"));
            assertSame(map, store.openOrCreateStringMap("a"));
            return null;
        });
    }

    @Test
    public void deleteMapsRefusesEmptyNames() throws Exception {
        onWorker(() -> {
            SyncableDataStore store = SyncableDataStore.getInstance(app, "ns");
            // An empty set and a set holding an empty name must both be rejected with
            // IllegalArgumentException.
            for (Set<String> names : Arrays.<Set<String>>asList(set(), set(""))) {
                try {
                    store.deleteMaps(names);
                    fail("accepted " + names);
                } catch (IllegalArgumentException expected) {
                }
            }
            return null;
        });
    }

    private static void fill(SyncableDataStore store, String... names) throws Exception {
        for (String name : names) {
            SyncableStringMap map = store.openOrCreateStringMap(name);
            // Each map gets one flushed entry, k mapped to the map's own name.
            map.put("k", name);
            map.flush();
        }
    }

    /** The reference that the store's registry (a static one without a store) holds for the name. */
    @SuppressWarnings("unchecked")
    private static Reference<?> registered(SyncableDataStore store, String registry, String name) throws Exception {
        Field field = SyncableDataStore.class.getDeclaredField(registry);
        field.setAccessible(true);
        // Field.get ignores its instance argument for a static field, which is why the static
        // registry can be read with null.
        return ((Map<String, Reference<?>>) field.get(store)).get(name);
    }

    private static Set<String> names(SyncableDataDirectory dir) {
        // The names go into a TreeSet; Set.equals compares contents, so it matches the HashSet
        // built by set().
        Set<String> names = new TreeSet<>();
        for (SyncableDatasetInfo info : dir) {
            names.add(info.getName());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static void expectIllegalState(Call... calls) throws Exception {
        for (Call call : calls) {
            try {
                call.run();
                // fail throws AssertionError, which the catch below does not take, so a call that
                // is accepted ends the test.
                fail("call on a cleared store accepted");
            } catch (IllegalStateException expected) {
            }
        }
    }

    /**
     * Works like Runnable but may throw checked exceptions, so the calls passed to
     * expectIllegalState can declare them.
     */
    private interface Call {
        void run() throws Exception;
    }
}
