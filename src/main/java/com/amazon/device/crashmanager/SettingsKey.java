package com.amazon.device.crashmanager;

/**
 * A key of the {@link SettingsStore}; its {@link Object#toString()} is the stored name.
 */
interface SettingsKey {
}
