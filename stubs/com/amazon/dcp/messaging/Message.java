// Stand-in for the device messaging library: a push message read from the extras of the intent that delivered it.
package com.amazon.dcp.messaging;

import android.content.Intent;

/**
 * A push message. The delivering intent carries it in the extras {@link #EXTRA_ID},
 * {@link #EXTRA_TOPIC} and {@link #EXTRA_PAYLOAD}, all Strings.
 */
public final class Message {

    public static final String EXTRA_ID = "com.amazon.dcp.messaging.extra.ID";

    public static final String EXTRA_TOPIC = "com.amazon.dcp.messaging.extra.TOPIC";

    public static final String EXTRA_PAYLOAD = "com.amazon.dcp.messaging.extra.PAYLOAD";

    private final String mId;

    private final String mTopic;

    private final String mPayload;

    private Message(String id, String topic, String payload) {
        mId = id;
        mTopic = topic;
        mPayload = payload;
    }

    public static Message constructMessageFromIntent(Intent intent) {
        return new Message(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_TOPIC),
                intent.getStringExtra(EXTRA_PAYLOAD));
    }

    public String getId() {
        return mId;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getPayload() {
        return mPayload;
    }
}
