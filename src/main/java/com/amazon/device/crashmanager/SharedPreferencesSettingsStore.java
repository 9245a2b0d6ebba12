/*
 * Stores and reads long settings in Android SharedPreferences, using each SettingsKey's toString()
 * as the preference name; a null preferences object is rejected at construction.
 */
package com.amazon.device.crashmanager;

import android.content.SharedPreferences;

class SharedPreferencesSettingsStore implements SettingsStore {

    SharedPreferences mSharedPreferences;

    public SharedPreferencesSettingsStore(final SharedPreferences sharedPreferences) {
        if (sharedPreferences == null) {
            throw new IllegalArgumentException("SharedPreferences can not be null");
        }
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public long getLong(final SettingsKey key, final long defaultValue) {
        return mSharedPreferences.getLong(key.toString(), defaultValue);
    }

    @Override
    public void saveLong(final SettingsKey key, final long value) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getLong already sees the value.
        editor.putLong(key.toString(), value).apply();
    }
}
