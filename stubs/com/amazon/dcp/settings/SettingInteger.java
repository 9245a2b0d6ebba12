// Stand-in for the device settings library: an int setting, overridable in the settings store (see SettingsCache).
package com.amazon.dcp.settings;

public class SettingInteger {

    private final String mKey;

    private final int mDefault;

    public SettingInteger(String key, int defaultValue) {
        this(SettingsNamespace.DeviceGlobal, key, defaultValue);
    }

    public SettingInteger(SettingsNamespace namespace, String key, int defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public int getValue() {
        String value = SettingsCache.getOverride(mKey);
        return value == null ? mDefault : Integer.parseInt(value.trim());
    }

    @Override
    public String toString() {
        return Integer.toString(getValue());
    }
}
