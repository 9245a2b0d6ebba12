package com.amazon.dcp.framework;

import com.amazon.device.sync.platform.PlatformHelpers;

/**
 * Tells which platform features the device has. A device of the vendor's platform has its
 * identity platform (MAP R5, single sign-on) and its push messaging (S2DM); an ordinary Android
 * device has neither and signs in with Login with Amazon (OAuth).
 */
public final class FeatureHelpers {

    private FeatureHelpers() {
    }

    public static boolean isMapR5Supported() {
        return PlatformHelpers.isAmazonDevice();
    }

    public static boolean isSSOSupported() {
        return PlatformHelpers.isAmazonDevice();
    }

    public static boolean isS2DMSupported() {
        return PlatformHelpers.isAmazonDevice();
    }

    public static boolean isLwaSupported() {
        return !PlatformHelpers.isAmazonDevice();
    }
}
