package com.amazon.dcp.framework;

/**
 * Holds the one {@link DeviceInfo} of the process, created on first use.
 */
public final class DeviceInfoHolder {

    private static DeviceInfo sInstance;

    private DeviceInfoHolder() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfo();
        }
        return sInstance;
    }
}
