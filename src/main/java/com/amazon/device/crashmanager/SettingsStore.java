package com.amazon.device.crashmanager;

/**
 * Persists long values by key.
 */
interface SettingsStore {

    long getLong(SettingsKey key, long defaultValue);

    void saveLong(SettingsKey key, long value);
}
