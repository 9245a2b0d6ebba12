/*
 * Runs one whispersync directory download for each incoming push message, on IntentService's
 * worker thread. Fields are injected in onCreate, and creation fails when the platform has no push
 * support. onHandleIntent checks the message topic against the configured one and parses the JSON
 * payload into a DirectoryUpdatedNotification. From that it builds a Reason, then blocks on
 * Synchronizer's download future. Parse and sync failures are logged and end handling without a
 * retry. Engineering builds also show a finished Toast.
 */
package com.amazon.device.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.messaging.Message;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.platform.WhispersyncConfig;
import javax.inject.Inject;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import com.amazon.whispersync.Reason;
import com.amazon.whispersync.notification.DirectoryUpdatedNotification;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * BackgroundSyncService starts a download from the sync cloud in response to a
 * push notification.  This IntentService is started by the BackgroundSyncer
 * BroadcastReceiver. <br/><br/>
 *
 * In order to be used, BackgroundSyncService must be added to the
 * AndroidManifest.xml file.
 *
 *
 */
public class BackgroundSyncService extends IntentService {

    /**
     * Window in milliseconds, default 10000, because it is compared with a difference of
     * currentTimeMillis values. A push arriving this soon after a network state change is tagged
     * as a poll.
     */
    private static final SettingLong MAX_NETWORK_STATE_TO_S2DM_RECEIVE = new SettingLong(
            SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.MAX_NETWORK_STATE_TO_S2DM_RECEIVE", 10000L);

    @Inject
    DCPLog mLog;

    @Inject
    WhispersyncConfig mWhispersyncConfig;

    @Inject
    SyncNetworkStateListener mSyncNetworkStateListener;

    @Inject
    ObjectMapper mObjectMapper;

    /**
     * Creates the service; intents are redelivered if the process dies while handling them.
     */
    public BackgroundSyncService() {
        super("BackgroundSyncService");
        setIntentRedelivery(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Injection has to come first; until it runs, mLog, mWhispersyncConfig and the other
        // injected fields are null, and the next lines would fail.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(this), this);
        mLog.pushTag("BackgroundSyncService");

        // Throwing from onCreate aborts service creation, so no intent is ever handled on a
        // platform without push notifications.
        if (!mWhispersyncConfig.supportsPushNotifications()) {
            throw new IllegalStateException("Background sync not supported on this platform. "
                    + "Remove this service from your manifest.");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Message msg = Message.constructMessageFromIntent(intent);
        // capture the sync id so that it can be used in the finished Toast
        // if a Toast is enabled
        final String syncId = msg.getId();
        mLog.i("Background sync(%s) started.", syncId);

        // A message on another topic returns here, before its payload is parsed and before any
        // download starts.
        if (!isValidSyncMessage(msg)) {
            return;
        }

        // Every path that reaches the download below has replaced this stub with a fresh Reason,
        // because each parse failure returns early.
        Reason reason = Constants.STUB_REASON;
        try {

            DirectoryUpdatedNotification notification = mObjectMapper.readValue(msg.getPayload(),
                    DirectoryUpdatedNotification.class);
            mLog.i("Got a notification for an update on namespace:" + notification.getNamespace());
            reason = new Reason();
            // Origin metadata is copied only when present and non-empty; otherwise the Reason
            // carries only its type.
            if (notification.getOriginInfo() != null && !notification.getOriginInfo().isEmpty()) {
                reason.setReasonMetadata(notification.getOriginInfo());
            }
            // Example: the network changed at t=1000 ms and the message is handled at t=6000 ms,
            // so 5000 < 10000 and the type is S2DMPoll. Handled at t=12000 ms, the gap is 11000
            // and the type is S2DMPush.
            if (System.currentTimeMillis() - mSyncNetworkStateListener.getLastNetworkStateChanged() < MAX_NETWORK_STATE_TO_S2DM_RECEIVE.getValue()) {
                reason.setReasonType("S2DMPoll");
            }
            else {

                reason.setReasonType("S2DMPush");
            }

        } catch (JsonMappingException e) {
            // In Jackson 1 both specific exceptions are subclasses of IOException, so they must be
            // caught before it, or these branches could not be reached.
            mLog.e("Json Mapping Exception while trying to read the S2DM payload", e);
            return;
        } catch (JsonParseException e) {
            mLog.e("Json Parsing Exception while trying to read the S2DM payload", e);
            return;
        } catch (IOException e) {
            mLog.e("Io Exception while trying to read the S2DM payload", e);
            return;
        }

        /*
         * Try to perform sync. A failed sync is only logged.
         */
        try {
            // get() blocks this worker thread until the download finishes, so later intents queued
            // to this service wait behind it.
            Synchronizer.getInstance().downloadDirectory(reason).get();
            mLog.i("Background sync (%s) finished.", syncId);
            if (mWhispersyncConfig.isEngineeringBuild()) {
                // A Toast must be shown from the main thread, and onHandleIntent runs on a worker
                // thread, so the Toast is posted to the main looper.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                String.format("Background sync (%s) finished.", syncId),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (ExecutionException e) {
            // The cause is logged rather than the wrapper. The intent still counts as handled, so
            // it is not redelivered.
            mLog.e(e.getCause(), "Background sync(%s) failed.", syncId);
            /* Failure, no way to notify upstream to reattempt. */
        } catch (InterruptedException e) {
            mLog.e(e, "Background sync(%s) failed.", syncId);
            /* Failure, no way to notify upstream to reattempt. */
        }
    }

    /**
     * Accepts only an exact, case-sensitive match with the configured topic; a null message topic
     * fails the equals check and is rejected.
     */
    private boolean isValidSyncMessage(Message msg) {
        boolean valid = false;
        String syncId = msg.getId();
        String topicString = msg.getTopic();
        String expectedTopic = mWhispersyncConfig.getPushNotificationTopic();

        if (!expectedTopic.equals(topicString)) {
            mLog.w("Incorrect topic: %s, expected: %s. Background sync(%s) ignored.", topicString,
                    mWhispersyncConfig.getPushNotificationTopic(), syncId);
        } else {
            valid = true;
        }

        return valid;
    }

}
