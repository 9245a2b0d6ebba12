/*
 * Tests push sync on the vendor's devices. startOn sets the device maker, can register
 * BackgroundSyncer for the topic's messaging action in the shadow package manager, and then starts
 * the library and the service. push delivers a messaging intent to the single resolved receiver
 * and returns the service intent that receiver started. handle creates BackgroundSyncService
 * through Robolectric and runs onHandleIntent on a worker thread, and localNames reads the local
 * directory to show whether a push downloaded anything. Other tests cover refusal of the service,
 * network change broadcasts, and the posting of directory and dataset subscriptions.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.dcp.messaging.Message;
import com.amazon.dcp.messaging.MessagingContract;
import com.amazon.device.sync.cloud.SyncableCloud;
import com.amazon.identity.auth.device.api.SignInStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Push sync on a device of the vendor's platform: messaging intents through BackgroundSyncer and
 * BackgroundSyncService, network changes, and the directory and dataset subscriptions.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSyncTest extends SyncTestSupport {

    private static final String NS = "ns";

    /**
     * Read once at class load, so a test that signs out can restore this account in its finally
     * block.
     */
    private static final String ACCOUNT = SignInStore.getInstance(null).getAccountId();

    /**
     * Ignores every event; it serves tests that only check a subscription's status or its effect
     * in the cloud.
     */
    private static final SyncableDatasetListener<Map.Entry<String, String>> LISTENER =
            new SyncableDatasetListener<Map.Entry<String, String>>() {
                @Override
                public void onChanges(SyncableDatasetInfo owner, Set<Change<Map.Entry<String, String>>> changes) {
                }

                @Override
                public void onConflicts(SyncableDatasetInfo owner, Set<Conflict<Map.Entry<String, String>>> conflicts) {
                }
            };

    /** Each test starts the library itself, on the device it needs. */
    @Before
    @Override
    public void startLibrary() {
    }

    private void startOn(String manufacturer) throws Exception {
        startOn(manufacturer, true);
    }

    /**
     * Starts the library on a device of the given maker, the app declaring BackgroundSyncer for
     * the messaging action of its topic (as the host app's manifest would) or not.
     */
    private void startOn(String manufacturer, boolean declareSyncer) throws Exception {
        // The maker is set before the library starts because the service refuses at creation when
        // push is unsupported, as assertServiceRefused checks.
        ShadowBuild.setManufacturer(manufacturer);
        if (declareSyncer) {
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            ComponentName syncer = new ComponentName(RuntimeEnvironment.getApplication(), BackgroundSyncer.class);
            packages.addReceiverIfNotPresent(syncer);
            // The filter's action is derived from this app's topic, which lets push resolve
            // exactly one receiver.
            packages.addIntentFilterForReceiver(syncer, new IntentFilter(MessagingContract.getMessagingHandlerIntentAction(topic())));
        }
        // The base start runs here, since this class replaces the base's @Before hook with an
        // empty method.
        super.startLibrary();
        startService(50);
    }

    @Test
    public void pushMessageDownloadsDirectory() throws Exception {
        startOn("Amazon");
        // The map exists only in the cloud, so the local directory starts out empty.
        onWorker(() -> new SyncableCloud(app, NS).createMap("list"));
        assertEquals(Collections.emptySet(), localNames());

        Intent started = push(topic());
        // The receiver has to start BackgroundSyncService rather than handle the message itself.
        assertEquals(BackgroundSyncService.class.getName(), started.getComponent().getClassName());
        handle(started);

        assertEquals(Collections.singleton("list"), localNames());
    }

    @Test
    public void messageOnAnotherTopicOrWithAnUnreadablePayloadIsIgnored() throws Exception {
        startOn("Amazon");
        onWorker(() -> new SyncableCloud(app, NS).createMap("list"));
        // push always uses this app's action, so this message reaches the receiver but names
        // another topic in its extras; the next has the right topic and a payload that is not
        // JSON. Neither may download the directory.
        handle(push("whispersync.notification.other.app"));
        handle(push(topic()).putExtra(Message.EXTRA_PAYLOAD, "not json"));
        assertEquals(Collections.emptySet(), localNames());
    }

    @Test
    public void ordinaryDeviceRefusesPushService() throws Exception {
        // A different maker refuses even though the receiver is declared.
        startOn("Google");
        assertServiceRefused();
    }

    @Test
    public void vendorDeviceWithoutReceiverRefusesPushService() throws Exception {
        startOn("Amazon", false);
        assertServiceRefused();
    }

    @Test
    public void networkChangeReachesSynchronizerAndPushService() throws Exception {
        startOn("Amazon");
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Exactly one receiver listens for connectivity changes after start-up.
        List<BroadcastReceiver> registered = shadowOf(app).getReceiversForIntent(change);
        assertEquals(1, registered.size());
        long before = System.currentTimeMillis();

        app.sendBroadcast(change);
        // Broadcasts are delivered on the main looper, so it is idled before the listener's
        // timestamp is read.
        shadowOf(Looper.getMainLooper()).idle();

        SyncNetworkStateListener seen =
                Robolectric.buildService(BackgroundSyncService.class).create().get().mSyncNetworkStateListener;
        // A newly built service exposes the very listener object that was registered, so the
        // broadcast and the service share one listener.
        assertSame(registered.get(0), seen);
        // The time taken before sending is a lower bound for the listener's last change time.
        assertTrue(seen.getLastNetworkStateChanged() >= before);
    }

    @Test
    public void directoryAndDatasetSubscriptionsArePosted() throws Exception {
        startOn("Amazon");
        SyncableDataStore store = onWorker(() -> SyncableDataStore.getInstance(app, NS));
        assertTrue(onWorker(() -> store.download().get())); // the directory listing gives the subscription link
        onWorker(store::openDirectory);
        // The directory subscription is recorded asynchronously after openDirectory, so the helper
        // polls the database for it.
        awaitDirectorySubscribed();
        // A second post returns false because the subscription is already recorded.
        assertFalse("posted again", onWorker(() -> Synchronizer.getInstance().sendDirectorySubscription().get()));

        Subscription subscription = onWorker(() -> Notifications.subscribeToSyncableStringMap(NS, "list", LISTENER));
        assertTrue(onWorker(() -> subscription.getSubscriptionStatus().get()));
        // The assertion expects the cloud's changed datasets to be exactly list once the
        // subscription has been posted.
        assertEquals(Collections.singletonList("list"),
                new ArrayList<String>(onWorker(() -> new SyncableCloud(app, NS).downloadChangedDatasets().getUpdated())));
    }

    @Test
    public void datasetSubscriptionStatusHoldsFailure() throws Exception {
        startOn("Amazon");
        // Without a signed-in account the status resolves to false instead of throwing; finally
        // signs the account back in for later tests.
        SignInStore.setSignedInAccount(null);
        try {
            Subscription subscription = onWorker(() -> Notifications.subscribeToSyncableStringMap(NS, "list", LISTENER));
            assertFalse(onWorker(() -> subscription.getSubscriptionStatus().get()));
        } finally {
            SignInStore.setSignedInAccount(ACCOUNT);
        }
    }

    private static void assertServiceRefused() {
        try {
            Robolectric.buildService(BackgroundSyncService.class).create();
            fail("service started without push support");
        } catch (IllegalStateException expected) {
            // Only the prefix of the message is checked.
            assertTrue(expected.getMessage().startsWith("Background sync not supported"));
        }
    }

    private void awaitDirectorySubscribed() throws Exception {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds; the assertion after it
        // then fails with the value actually stored.
        for (int i = 0; i < 100 && !"SUBSCRIBED".equals(new GetIsSubscribedToDirectoryDbOperation(app).execute()); i++) {
            Thread.sleep(100);
        }
        assertEquals("SUBSCRIBED", new GetIsSubscribedToDirectoryDbOperation(app).execute());
    }

    private static String topic() {
        // A fixed prefix joined to the package name, so each app has its own topic.
        return "whispersync.notification." + RuntimeEnvironment.getApplication().getPackageName();
    }

    /**
     * Delivers a message as messaging does: to the one receiver of the topic's action.
     * @return the service intent the receiver started.
     */
    private Intent push(String topic) throws Exception {
        // The action always comes from this app's topic while the topic extra comes from the
        // argument, so a test can send another topic to the right receiver.
        Intent message = new Intent(MessagingContract.getMessagingHandlerIntentAction(topic()))
                .putExtra(Message.EXTRA_ID, "m1")
                .putExtra(Message.EXTRA_TOPIC, topic)
                .putExtra(Message.EXTRA_PAYLOAD, "{\"namespace\":\"" + NS + "\"}");
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(message, 0);
        // Resolving through the package manager checks that startOn registered exactly one
        // receiver for the action.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, message);
        // The receiver has no service to run, so the intent it started is read from the shadow
        // application.
        return shadowOf(app).getNextStartedService();
    }

    /** Creates the service as Android does and handles the intent on a worker thread. */
    private void handle(Intent intent) throws Exception {
        // Building the service with the intent follows Android's creation steps; onHandleIntent is
        // then called directly, off the main thread.
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class, intent).create().get();
        onWorker(() -> {
            service.onHandleIntent(intent);
            return null;
        });
    }

    private Set<String> localNames() throws Exception {
        return onWorker(() -> {
            Set<String> names = new HashSet<String>();
            SyncableDataDirectory directory = SyncableDataStore.getInstance(app, NS).openDirectory();
            directory.fetch(); // the directory is a snapshot taken when first opened
            for (SyncableDatasetInfo info : directory) {
                names.add(info.getName());
            }
            return names;
        });
    }
}
