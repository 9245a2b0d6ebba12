/*
 * Implements DeviceUtil from caller-supplied values instead of querying the device. Device type
 * and serial come from the constructor or setters, and country and language come from the JVM
 * default locale. Most other fields return the constant "UNKNOWN". The serial is always reported
 * as anonymous, and the static credential is simply the device type.
 */
package com.amazon.device.utils;

import java.util.Locale;

public class CustomDeviceUtil implements DeviceUtil 
{

	private static final String UNKNOWN = "UNKNOWN";

	private String mDeviceType;
	private String mDeviceSerialNumber;
	
	public CustomDeviceUtil(String deviceType, String deviceSerialNumber) 
	{
		mDeviceType = deviceType;
		mDeviceSerialNumber = deviceSerialNumber;
	}

	/**
	 * Leaves the device type and serial null until the setters are called.
	 */
	public CustomDeviceUtil() 
	{
	}

	@Override
	public String fetchDeviceType() 
	{
		return mDeviceType;
	}

	@Override
	public String fetchDeviceSerialNumber() 
	{
		return mDeviceSerialNumber;
	}

	@Override
	public String fetchDeviceSerialNumberOrAnonymous() 
	{
		// Returns the stored serial as is, consistent with isDeviceSerialNumberAnonymous always
		// reporting true.
		return mDeviceSerialNumber;
	}

	@Override
	public String fetchCountryOfResidence() 
	{
		// Read on each call, so a later change to the default locale is reflected; the result is
		// empty when the locale has no country.
		return Locale.getDefault().getCountry();
	}

	@Override
	public String fetchPreferredMarketplace() 
	{
		return UNKNOWN;
	}

	@Override
	public String fetchDeviceLanguage() 
	{
		return Locale.getDefault().getLanguage();
	}

	public void setDeviceType(String deviceType) 
	{
		mDeviceType = deviceType;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) 
	{
		mDeviceSerialNumber = deviceSerialNumber;
	}

	@Override
	public boolean isDeviceSerialNumberAnonymous() {
		// Returns true regardless of what serial was set.
		return true;
	}

	@Override
	public String fetchDeviceMode() {
		return null;
	}

	@Override
	public String fetchSessionID() {
		return UNKNOWN;
	}

	@Override
	public String fetchCustomerID() {
		return UNKNOWN;
	}

	@Override
	public String fetchUserAgent() {
		return UNKNOWN;
	}

	@Override
	public String fetchRemoteIP() {
		return UNKNOWN;
	}

	@Override
	public String fetchStaticCredential() {
		// Follows the current device type, so it is null until one is set.
		return fetchDeviceType();
	}

	
}
