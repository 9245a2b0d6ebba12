// Stand-in for the device settings library: the namespaces a setting can live in.
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    DeviceGlobal
}
