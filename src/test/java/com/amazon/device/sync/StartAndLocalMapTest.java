/*
 * Tests start-up and local string maps without syncing: the synchronizer holds the app context, a
 * store serves a namespace, flushed contents survive a database reset, and argument and thread
 * checks throw the documented exceptions. Store calls run through onWorker, whose Future wraps a
 * thrown exception, so expect unwraps ExecutionException and compares the class of its cause.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class StartAndLocalMapTest extends SyncTestSupport {

    @Test
    public void startInitialisesSynchronizerAndInjectsStore() throws Exception {
        // The base's @Before hook has already started the library, so the synchronizer holds the
        // test application.
        assertSame(app, Synchronizer.getInstance().getContext());
        SyncableDataStore store = onWorker(() -> SyncableDataStore.getInstance(app, "ns"));
        assertEquals("ns", store.getNamespace());
        assertTrue(onWorker(() -> store.openDirectory()) != null);
    }

    @Test
    public void flushedValuesSurviveReopening() throws Exception {
        onWorker(() -> {
            SyncableStringMap map = SyncableDataStore.getInstance(app, "ns").openOrCreateStringMap("a");
            map.put("k1", "v1");
            map.put("k2", "v2");
            map.remove("k1");
            map.flush();
            map.close();
            return null;
        });
        // Resetting SyncDb between the blocks means the reopened map must load what flush wrote.
        SyncDb.reset();
        onWorker(() -> {
            SyncableStringMap map = SyncableDataStore.getInstance(app, "ns").openOrCreateStringMap("a");
            assertNull(map.get("k1"));
            assertEquals("v2", map.get("k2"));
            // A size of 1 shows that the removal of k1 was flushed as well as the puts.
            assertEquals(1, map.size());
            return null;
        });
    }

    @Test
    public void argumentChecksThrowAsDocumented() throws Exception {
        SyncableDataStore store = onWorker(() -> SyncableDataStore.getInstance(app, "ns"));
        expect(IllegalArgumentException.class, () -> store.openOrCreateStringMap(""));
        expect(IllegalArgumentException.class, () -> SyncableDataStore.getInstance(app, null));
        expect(IllegalArgumentException.class,
                () -> SyncableDataStore.getInstance(app, "n".repeat(SyncableDataStore.MAX_NAMESPACE_LENGTH + 1)));
        SyncableStringMap map = onWorker(() -> store.openOrCreateStringMap("a"));
        // A null key throws NullPointerException, not IllegalArgumentException.
        expect(NullPointerException.class, () -> map.put(null, "v"));
        expect(IllegalArgumentException.class,
                () -> map.put("k", "v".repeat(SyncableStringMap.MAX_VALUE_LENGTH + 1)));
        // Runs on the test thread itself, so the exception arrives directly and is not wrapped in
        // an ExecutionException.
        try {
            store.openOrCreateStringMap("main");
            fail("main thread call accepted");
        } catch (IllegalStateException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }

    private void expect(Class<? extends Exception> type, Callable call) throws Exception {
        try {
            // A normal return means the call threw nothing, which fails the test; a thrown
            // exception arrives wrapped as ExecutionException.
            onWorker(() -> call.call());
            fail("no " + type.getSimpleName());
        } catch (ExecutionException e) {
            assertEquals(type, e.getCause().getClass());
        }
    }

    /**
     * Lets each lambda return any value and throw checked exceptions.
     */
    private interface Callable {
        Object call() throws Exception;
    }
}
