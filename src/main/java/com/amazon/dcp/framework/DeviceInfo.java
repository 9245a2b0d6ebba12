package com.amazon.dcp.framework;

import android.os.Build;

/**
 * What the framework knows about the device it runs on.
 */
public class DeviceInfo {

    /**
     * The kind of system build, from {@link Build#TYPE}.
     */
    public enum BuildType {
        User, UserDebug, Eng
    }

    private final BuildType mBuildType;

    DeviceInfo() {
        mBuildType = toBuildType(Build.TYPE);
    }

    public BuildType getBuildType() {
        return mBuildType;
    }

    private static BuildType toBuildType(String type) {
        if ("eng".equals(type)) {
            return BuildType.Eng;
        } else if ("userdebug".equals(type)) {
            return BuildType.UserDebug;
        } else {
            return BuildType.User;
        }
    }
}
