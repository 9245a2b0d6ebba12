package com.amazon.device.sync.gear;

import com.amazon.whispersync.Reason;

/**
 * Constants shared by the sync layers.
 */
public final class Constants
{
    /**
     * Placeholder reason of a directory download; it is not sent to the service.
     */
    public static final Reason STUB_REASON = new Reason();

    /**
     * Reason of a directory download that starts from the beginning.
     */
    public static final Reason BOOTSTRAP = reason("Bootstrap");

    /**
     * Reason of a directory download that the client asked for.
     */
    public static final Reason CLIENT_INITIATED = reason("ClientInitiated");

    private Constants()
    {
    }

    private static Reason reason(String reasonType)
    {
        Reason reason = new Reason();
        reason.setReasonType(reasonType);
        return reason;
    }
}
