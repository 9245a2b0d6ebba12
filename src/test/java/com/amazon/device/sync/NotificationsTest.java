/*
 * Tests the listeners registered through Notifications against a synced store: change, conflict
 * and directory events reach their listeners, stop after the subscription is terminated, and still
 * reach the others when a listener subscribes anew from inside its callback. Each test writes data
 * as another client would, clears local storage, and downloads again, so the cloud state comes
 * back as ADDED changes. Recorder queues each delivered set so the test thread can wait for it
 * with a timeout.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.SyncTest.done;
import static com.amazon.device.sync.SyncTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends SyncTestSupport {

    @Test
    public void listenersGetChangesAndConflictsUntilTerminated() throws Exception {
        startService(50);
        onWorker(() -> {
            // another client writes map a and key k of map m
            writeAndSync("a", map("k1", "v1"));
            writeAndSync("m", map("k", "cloud"));
            // Clearing local storage makes this device forget both maps, so the next download
            // reports them as new and this client's write to k conflicts with the cloud value.
            SyncableDataStore.clearLocalStorage(app);
            return null;
        });
        Recorder<Map.Entry<String, String>> a = new Recorder<>();
        Recorder<Map.Entry<String, String>> aControl = new Recorder<>();
        Recorder<Map.Entry<String, String>> m = new Recorder<>();
        Recorder<SyncableDatasetInfo> directory = new Recorder<>();
        Subscription[] subscriptions = {
                Notifications.subscribeToSyncableStringMap("ns", "a", a),
                Notifications.subscribeToSyncableStringMap("ns", "m", m),
                Notifications.subscribeToNamespace("ns", directory)};
        // aControl is kept out of the array and never terminated, so it shows that the second
        // download still notifies while the terminated listeners stay silent.
        Notifications.subscribeToSyncableStringMap("ns", "a", aControl);

        // this client, which never downloaded k, changes it: a conflict
        onWorker(() -> writeAndSync("m", map("k", "local")));
        // The expected set holds one conflict, pairing this client's entry for k with the cloud's.
        assertEquals(Set.of(new Conflict<Map.Entry<String, String>>(entry("k", "local"), false, entry("k", "cloud"), false)),
                m.next());

        onWorker(() -> done(store().download()));
        // An ADDED change pairs the key with a null value, its state before the download, with the
        // downloaded entry.
        Change<Map.Entry<String, String>> added = new Change<>(entry("k1", null), entry("k1", "v1"), Change.Type.ADDED);
        assertEquals(Set.of(added), a.next());
        assertEquals(Set.of(added), aControl.next());
        SyncableDatasetInfo infoA = new SyncableDatasetInfo("ns", DatasetType.StringMap, "a");
        // contains rather than equals, since the directory event may hold more changes than the
        // one for a.
        assertTrue(directory.next().contains(new Change<>(null, infoA, Change.Type.ADDED)));

        for (Subscription subscription : subscriptions) {
            subscription.terminate();
            // After terminate the status resolves to false; the five-second bound keeps a hang
            // from stalling the run.
            assertFalse(subscription.getSubscriptionStatus().get(5, TimeUnit.SECONDS));
        }
        onWorker(() -> {
            // Clearing again makes the download report k1 as ADDED once more, an event the
            // terminated listeners would get if they were still subscribed.
            SyncableDataStore.clearLocalStorage(app);
            return done(store().download());
        });
        assertEquals(Set.of(added), aControl.next());
        // a is polled for half a second to show that nothing arrives; directory is checked only
        // after that wait.
        assertNull(a.events.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(directory.events.isEmpty());
    }

    @Test
    public void aListenerSubscribingFromItsCallbackLetsTheOthersGetTheEvent() throws Exception {
        startService(50);
        onWorker(() -> {
            writeAndSync("a", map("k1", "v1"));
            SyncableDataStore.clearLocalStorage(app);
            return null;
        });
        List<Recorder<Map.Entry<String, String>>> recorders = List.of(new Recorder<>(), new Recorder<>());
        for (Recorder<Map.Entry<String, String>> recorder : recorders) {
            Notifications.subscribeToSyncableStringMap("ns", "a", new SyncableDatasetListener<Map.Entry<String, String>>() {
                @Override
                public void onChanges(SyncableDatasetInfo owner, Set<Change<Map.Entry<String, String>>> changes) {
                    // A new listener is added while this event is being delivered, yet each
                    // recorder must still get exactly one set.
                    Notifications.subscribeToSyncableStringMap("ns", "a", new Recorder<>());
                    recorder.onChanges(owner, changes);
                }

                @Override
                public void onConflicts(SyncableDatasetInfo owner, Set<Conflict<Map.Entry<String, String>>> conflicts) {
                }
            });
        }

        onWorker(() -> done(store().download()));
        Change<Map.Entry<String, String>> added = new Change<>(entry("k1", null), entry("k1", "v1"), Change.Type.ADDED);
        for (Recorder<Map.Entry<String, String>> recorder : recorders) {
            assertEquals(Set.of(added), recorder.next());
        }
    }

    private SyncableDataStore store() {
        return SyncableDataStore.getInstance(app, "ns");
    }

    private boolean writeAndSync(String name, Map<String, String> values) throws Exception {
        SyncableStringMap map = store().openOrCreateStringMap(name);
        map.putAll(values);
        map.flush();
        return done(map.synchronize());
    }

    private static Map.Entry<String, String> entry(String key, String value) {
        return new SimpleImmutableEntry<>(key, value);
    }

    /** Keeps each event's set of changes or conflicts. */
    private static final class Recorder<T> implements SyncableDatasetListener<T> {
        /**
         * Each callback adds its whole set as one element, so one call to next returns one event.
         */
        final BlockingQueue<Set<?>> events = new LinkedBlockingQueue<>();

        @Override
        public void onChanges(SyncableDatasetInfo owner, Set<Change<T>> changes) {
            events.add(changes);
        }

        @Override
        public void onConflicts(SyncableDatasetInfo owner, Set<Conflict<T>> conflicts) {
            events.add(conflicts);
        }

        Set<?> next() throws InterruptedException {
            // Returns null after ten seconds without an event, which the caller's equality check
            // then fails on.
            return events.poll(10, TimeUnit.SECONDS);
        }
    }
}
