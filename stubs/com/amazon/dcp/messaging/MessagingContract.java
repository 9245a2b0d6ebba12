// Stand-in for the device messaging library: the intent action that delivers the messages of a topic to its handler.
package com.amazon.dcp.messaging;

public final class MessagingContract {

    private static final String HANDLER_ACTION_PREFIX = "com.amazon.dcp.messaging.action.MESSAGE.";

    private MessagingContract() {
    }

    public static String getMessagingHandlerIntentAction(String topic) {
        return HANDLER_ACTION_PREFIX + topic;
    }
}
