// Stand-in for the device identity library: thrown when the device data store can't answer a key.
package com.amazon.identity.auth.device.api;

public class DeviceDataStoreException extends Exception {

    public DeviceDataStoreException(String message) {
        super(message);
    }
}
