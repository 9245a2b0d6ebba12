// Stand-in for the device settings library: a long setting, overridable in the settings store (see SettingsCache).
package com.amazon.dcp.settings;

public class SettingLong {

    private final String mKey;

    private final long mDefault;

    public SettingLong(SettingsNamespace namespace, String key, long defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public long getValue() {
        String value = SettingsCache.getOverride(mKey);
        return value == null ? mDefault : Long.parseLong(value.trim());
    }
}
