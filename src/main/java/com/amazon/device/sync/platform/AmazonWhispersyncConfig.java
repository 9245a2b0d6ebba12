/*
 * Supplies the Whispersync settings for the app package that is the target. Push is reported
 * enabled only when S2DM messaging is supported and exactly one broadcast receiver answers this
 * package's notification topic. The push subscription identifies the device by a subscriber id
 * built from device data store values. All values are fixed in the constructor except the
 * subscriber id, which is read lazily.
 */
package com.amazon.device.sync.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.messaging.MessagingContract;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.whispersync.Subscription;

import java.util.HashMap;
import java.util.Map;

public class AmazonWhispersyncConfig implements WhispersyncConfig {

    private final DeviceDataStore mDataStore;

    private final int mNetworkOperationsThreadPoolSize = 6;

    private final boolean mIsEngBuild;

    private final String mTarget;

    private final boolean mIsEnabled;

    private String mSubscriberId; // cached value

    @Inject
    public AmazonWhispersyncConfig(Context context, DeviceInfo deviceInfo) {
        mDataStore = DeviceDataStore.getInstance(context);
        // mTarget must be set before the push check below, because getPushNotificationTopic builds
        // the topic from it.
        mTarget = context.getPackageName();
        mIsEngBuild = (deviceInfo.getBuildType() == DeviceInfo.BuildType.Eng);

        // check to see if push notifications are enabled for this target
        PackageManager pm = context.getPackageManager();
        if (FeatureHelpers.isS2DMSupported()) {
            Intent i = new Intent(MessagingContract.getMessagingHandlerIntentAction(getPushNotificationTopic()));
            if (pm == null) {
                throw new IllegalArgumentException("Illegal context. context.getPackageManager() returned null.");
            }
            // Zero receivers and more than one receiver both leave push disabled.
            mIsEnabled = (pm.queryBroadcastReceivers(i, 0).size() == 1);
        } else {
            mIsEnabled = false;
        }
    }

    @Override
    public boolean supportsPushNotifications() {
        return mIsEnabled;
    }

    @Override
    public String getPushNotificationTopic() {
        return "whispersync.notification." + mTarget;
    }

    @Override
    public Subscription getPushSubscription(String account) {
        Subscription subs = new Subscription();
        subs.setSubscriptionType("S2DM");
        // Goes through getSubscriberId, so this throws RuntimeException if the data store lookup
        // fails.
        subs.setSubscriberId(getSubscriberId());

        Map<String, String> info = new HashMap<String, String>();
        info.put("account", account);
        info.put("target", mTarget);
        info.put("consolidation", "directory");
        subs.setSubscriptionInfo(info);

        return subs;
    }

    @Override
    public String getSubscriberId() {
        // Built on first use as DeviceType:serial:package and then cached. A failed lookup throws
        // and leaves the cache null, so the next call tries again.
        if (mSubscriberId == null) {
            try {
                mSubscriberId = mDataStore.getValue("DeviceType") + ":" +
                        mDataStore.getValue("Device Serial Number") + ":" + mTarget;
            } catch (DeviceDataStoreException e) {
                throw new RuntimeException(
                        "Exception while trying to determining the subscriber id from MAP.", e);
            }
        }
        return mSubscriberId;
    }

    @Override
    public boolean isEngineeringBuild() {
        return mIsEngBuild;
    }

    @Override
    public int getNetworkOperationsThreadPoolSize() {
        return mNetworkOperationsThreadPoolSize;
    }

}
