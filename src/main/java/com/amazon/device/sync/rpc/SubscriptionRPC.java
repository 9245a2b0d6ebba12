package com.amazon.device.sync.rpc;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.whispersync.PostDirectorySubscriptionRequest;
import com.amazon.whispersync.Subscription;

import java.io.IOException;

/**
 * Collects all the Whispersync RPC calls associated with subscription
 */
public final class SubscriptionRPC {

    @Inject
    private WhispersyncConfig mWhispersyncConfig;

    @Inject
    private SyncRPC.Factory mRPCFactory;

    @Inject
    private DcpAccountManager mDcpAccountManager;

    private final SyncRPC mRPC;
    private final String mAccountId;

    public SubscriptionRPC(final Context context) {
        RoboContextWrapper contextWrapper = new RoboContextWrapper(context);
        SyncGuiceHelper.injectMembers(contextWrapper, this);

        final String accountId = mDcpAccountManager.getAccount();
        mRPC = mRPCFactory.create();
        mAccountId = accountId;

    }

    /**
     * Creates a subscription for the device if push notifications are supported.
     *
     * @param subscriptionUri the subscription URI if specified by the server, otherwise null.
     *
     * @return true if the subscription request was made.
     * @throws IOException
     */
    public boolean createSubscription(final String subscriptionUri) throws IOException {
        boolean subscriptionCreated = false;
        if (mWhispersyncConfig.supportsPushNotifications() && subscriptionUri != null) {
            PostDirectorySubscriptionRequest request = new PostDirectorySubscriptionRequest();
            Subscription subscription = mWhispersyncConfig.getPushSubscription(mAccountId);
            request.setSubscription(subscription);
            mRPC.makeRequest(subscriptionUri, request, SyncCallMetadata.constructInstance(
                    SyncCallMetadata.POST_DIRECTORY_SUBSCRIPTION, subscription.getSubscriberId()), "");
            subscriptionCreated = true;
        }
        return subscriptionCreated;
    }

}
