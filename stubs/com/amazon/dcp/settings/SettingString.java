// Stand-in for the device settings library: a String setting, overridable in the settings store (see SettingsCache).
package com.amazon.dcp.settings;

public class SettingString {

    private final String mKey;

    private final String mDefault;

    public SettingString(SettingsNamespace namespace, String key, String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String getValue() {
        String value = SettingsCache.getOverride(mKey);
        return value == null ? mDefault : value;
    }
}
