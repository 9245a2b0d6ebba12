/*
 * WhispersyncConfig for devices without MAP R5 support. Push notifications are always reported as
 * unsupported, and the three push accessors throw UnsupportedOperationException, so callers must
 * check supportsPushNotifications first. Only the engineering-build flag comes from the device;
 * the network pool size is fixed at 6.
 */
package com.amazon.device.sync.platform;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.whispersync.Subscription;

public class ThirdPartyWhispersyncConfig implements WhispersyncConfig {

    private final int mNetworkOperationsThreadPoolSize = 6;

    private final boolean mIsEngBuild;

    @Inject
    public ThirdPartyWhispersyncConfig(DeviceInfo deviceInfo) {
        mIsEngBuild = (deviceInfo.getBuildType() == DeviceInfo.BuildType.Eng);
    }

    @Override
    public boolean supportsPushNotifications() {
        return false;
    }

    @Override
    public String getPushNotificationTopic() {
        throw new UnsupportedOperationException("Push notifications are disabled");
    }

    @Override
    public Subscription getPushSubscription(String account) {
        throw new UnsupportedOperationException("Push notifications are disabled");
    }

    @Override
    public String getSubscriberId() {
        throw new UnsupportedOperationException("Push notifications are disabled");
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
