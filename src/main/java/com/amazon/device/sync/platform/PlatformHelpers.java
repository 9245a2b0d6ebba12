/*
 * Reports whether the running device's build manufacturer is Amazon, and exposes a device-type
 * constant for other code to compare against.
 */
package com.amazon.device.sync.platform;

import android.os.Build;

public final class PlatformHelpers {
    private static final String DEVICE_MANUFACTURER_AMAZON = "Amazon";
    public static final String DEVICE_TYPE_STOCK_ANDROID = "AY856JYRFVLN2";

    private PlatformHelpers() {
    }

    public static boolean isAmazonDevice() {
        // Exact, case-sensitive match, so a manufacturer reported as "amazon" returns false.
        return Build.MANUFACTURER.equals(DEVICE_MANUFACTURER_AMAZON);
    }
}
