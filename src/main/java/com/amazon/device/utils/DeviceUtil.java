/*
 * Declares an interface of device queries: every method but one returns a String, and
 * isDeviceSerialNumberAnonymous returns a boolean; implementations decide where each value comes
 * from.
 */
package com.amazon.device.utils;

/**
 * Tells the identity and locale of the device.
 */
public interface DeviceUtil
{
	String fetchDeviceType();

	String fetchDeviceSerialNumber();

	String fetchDeviceSerialNumberOrAnonymous();

	String fetchCountryOfResidence();

	String fetchPreferredMarketplace();

	String fetchDeviceLanguage();

	boolean isDeviceSerialNumberAnonymous();

	String fetchDeviceMode();

	String fetchSessionID();

	String fetchCustomerID();

	String fetchUserAgent();

	String fetchRemoteIP();

	String fetchStaticCredential();
}
