// Stand-in for the device identity library's device data: the device type (a fixed stand-in value) and the device serial number.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Answers the keys {@value #KEY_DEVICE_TYPE} and {@value #KEY_DEVICE_SERIAL_NUMBER}.
 */
public final class DeviceDataStore {

    private static final String KEY_DEVICE_TYPE = "DeviceType";

    private static final String KEY_DEVICE_SERIAL_NUMBER = "Device Serial Number";

    private static final String DEVICE_TYPE = "STAND_IN_DEVICE_TYPE";

    private final Context mContext;

    private DeviceDataStore(Context context) {
        mContext = context.getApplicationContext();
    }

    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore(context);
    }

    public String getValue(String key) throws DeviceDataStoreException {
        if (KEY_DEVICE_TYPE.equals(key)) {
            return DEVICE_TYPE;
        }
        if (KEY_DEVICE_SERIAL_NUMBER.equals(key)) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return androidId != null ? androidId : Build.SERIAL;
        }
        throw new DeviceDataStoreException("No device data for key: " + key);
    }
}
