/*
 * Makes sure a directory subscription exists. If the local database does not report the device as
 * subscribed, the server is asked to create a subscription at the URI stored locally. Only when
 * that call reports success is the subscription recorded locally.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.SubscriptionRPC;

import java.io.IOException;

class SendDirectorySubscriptionSyncOperation extends SyncOperation {

    public SendDirectorySubscriptionSyncOperation(final int id, final DCPLog log) {
        super(id, "Sending directory subscription", WhispersyncClientException.SyncDirection.UPLOAD,
                Synchronizer.SyncActionScope.SUBSCRIPTIONS, log);
    }

    @Override
    protected boolean doExecute(final Context context, final DCPLog log) throws IOException {
        // True only when a subscription was created during this run; an existing subscription, or
        // a server call returning false, yields false.
        boolean validSubscription = false;

        if (!isSubscriptionAvailable(context)) {
            final boolean subscriptionCreated = createCloudSubscription(context);
            if (subscriptionCreated) {
                createLocalSubscription(context);
                validSubscription = true;
            }
        }

        return validSubscription;
    }

    public boolean isSubscriptionAvailable(final Context context) {
        final GetIsSubscribedToDirectoryDbOperation operation = new GetIsSubscribedToDirectoryDbOperation(context);
        final String isSubscribedToDirectory = operation.execute();
        // Putting the constant first makes a null stored value count as not subscribed.
        return "SUBSCRIBED".equals(isSubscribedToDirectory);
    }

    private boolean createCloudSubscription(final Context context) throws IOException {
        final SubscriptionRPC subscriptionRPC = new SubscriptionRPC(context);
        final GetDirectorySubscriptionUriDbOperation operation = new GetDirectorySubscriptionUriDbOperation(context);
        final String directorySubscriptionUri = operation.execute();
        boolean subscriptionCreated;
        try {
            // A false result leaves local state untouched, and an IOException is logged and
            // rethrown so the caller sees the failure.
            subscriptionCreated = subscriptionRPC.createSubscription(directorySubscriptionUri);
        } catch (IOException e) {
            mLog.e("Failed to create subscription. Error : %s", e.getMessage());
            throw e;
        }
        return subscriptionCreated;
    }

    private void createLocalSubscription(final Context context) {
        final SaveIsSubscribedToDirectoryDbOperation operation = new SaveIsSubscribedToDirectoryDbOperation(context);
        operation.execute();
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only for the same class with equal superclass state, since this class adds no
        // fields.
        return this == o || !(o == null || getClass() != o.getClass()) && super.equals(o);

    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    protected String getLockKey() {
        // All operations of this class share the SUBSCRIPTIONS scope name as their lock key.
        return Synchronizer.SyncActionScope.SUBSCRIPTIONS.toString();
    }
}
