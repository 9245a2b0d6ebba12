// Stand-in for the device settings library: holds the context whose settings store (SharedPreferences "dcp_settings") overrides setting defaults.
package com.amazon.dcp.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings are overridden through the app's SharedPreferences file {@value #PREFERENCES_NAME}:
 * key = the setting's key, value = the overriding value as a String. Until a context is set,
 * every setting has its default.
 */
public final class SettingsCache {

    static final String PREFERENCES_NAME = "dcp_settings";

    private static volatile Context sContext;

    private SettingsCache() {
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * @return the stored override of the given key, or null when there is none or no context yet.
     */
    static String getOverride(String key) {
        Context context = sContext;
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }
}
