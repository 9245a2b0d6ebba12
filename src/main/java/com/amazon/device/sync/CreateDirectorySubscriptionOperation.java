package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;

/**
 * This operation delegates call to Sychronizer to subscribe to S2DMN topic
 */

final class CreateDirectorySubscriptionOperation {

    private final Context mContext;

    public CreateDirectorySubscriptionOperation(Context context) {
        Checks.checkNotNull(context, IllegalArgumentException.class, "Context is required");
        mContext = context;
    }

    public void execute() {
        Synchronizer.getInstance().sendDirectorySubscription();
    }
}
