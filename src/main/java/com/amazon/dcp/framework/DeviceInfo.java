package com.amazon.dcp.framework;

import android.os.Build;

/**
 * What the framework knows about the device it runs on.
 */
public class DeviceInfo {

    /**
     * The kind of system build, from {@link Build#TYPE}: Eng for an engineering build, User for
     * any other.
     */
    public enum BuildType {
        User, Eng
    }

    private final BuildType mBuildType;

    DeviceInfo() {
        mBuildType = "eng".equals(Build.TYPE) ? BuildType.Eng : BuildType.User;
    }

    public BuildType getBuildType() {
        return mBuildType;
    }
}
