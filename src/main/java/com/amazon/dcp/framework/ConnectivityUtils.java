package com.amazon.dcp.framework;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides convenience methods for checking the connection status of the device.
 * 
 */
public final class ConnectivityUtils {

    /**
     * Network type for any connectivity.
     */
    public static final int TYPE_ANY = -1;

    /**
     * Wan Network types.
     */
    public static final List<Integer> TYPE_WAN = Arrays.asList(
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI,
            ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL,
            ConnectivityManager.TYPE_WIMAX);

    private ConnectivityUtils() {
    }

    /**
     * Returns whether the device is connected over WiFi or not.
     * 
     * @param cMgr The {@link ConnectivityManagerWrapper}
     * @return <code>true</code> if the device is connected over WiFi, <code>false</code> otherwise
     */
    public static boolean isWifiConnected(ConnectivityManagerWrapper cMgr) {
        return isConnected(cMgr, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns whether the device is connected via WAN or not. This checks for connectivity to the
     * following network types:
     * <ul>
     * <li>{@link ConnectivityManager#TYPE_MOBILE}
     * <li>{@link ConnectivityManager#TYPE_MOBILE_DUN}
     * <li>{@link ConnectivityManager#TYPE_MOBILE_HIPRI}
     * <li>{@link ConnectivityManager#TYPE_MOBILE_MMS}
     * <li>{@link ConnectivityManager#TYPE_MOBILE_SUPL}
     * <li>{@link ConnectivityManager#TYPE_WIMAX}
     * </ul>
     * 
     * @param cMgr The {@link ConnectivityManagerWrapper}
     * @return <code>true</code> if the device is connected via WAN, <code>false</code> otherwise
     */
    public static boolean isWanConnected(ConnectivityManagerWrapper cMgr) {
        return isConnectedToAny(cMgr, TYPE_WAN.toArray(new Integer[TYPE_WAN.size()]));
    }

    /**
     * Returns whether the device is connected or not.
     * 
     * @param cMgr The {@link ConnectivityManagerWrapper}
     * @return <code>true</code> if the device is connected, <code>false</code> otherwise
     */
    public static boolean isConnected(ConnectivityManagerWrapper cMgr) {
        return isConnected(cMgr, TYPE_ANY);
    }

    /**
     * Returns whether the device is connected to any of the provided networks.
     * 
     * @param cMgr
     * @param types The list of network types to check
     * @return <code>true</code> if the devices is connected to any of provided networks.
     * @see {@link ConnectivityUtils#TYPE_WAN}
     * @see ConnectivityManager
     */
    public static boolean isConnectedToAny(ConnectivityManagerWrapper cMgr, Integer... types) {
        Checks.checkNotEmpty(types, IllegalArgumentException.class, "types may not be empty");

        boolean isConnected = false;
        for (int type : types) {
            if (isConnected(cMgr, type)) {
                isConnected = true;
                break;
            }
        }

        return isConnected;
    }

    /**
     * Returns whether the device is connected to the provided network.
     * 
     * @param cMgr The {@link ConnectivityManagerWrapper}
     * @param type The network type to check
     * @return <code>true</code> if the device is connected to provided network,
     *         <code>false</code> otherwise
     * @see {@link ConnectivityUtils#TYPE_WAN}
     * @see {@link ConnectivityManager}
     */
    public static boolean isConnected(ConnectivityManagerWrapper cMgr, int type) {
        NetworkInfoWrapper networkInfo = cMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && (type == TYPE_ANY || type == networkInfo.getType());
    }

    /**
     * Returns if the device is connected to any of provided Network type local ids.
     * 
     * @param cMgr A {@link ConnectivityManagerWrapper}
     * @param networkTypes The list of network types
     * @return <code>true</code> if the devices is connected to any of provided networks.
     * @see {@link ConnectivityUtils#getWanNetworkTypesAsStrings()}
     */
    public static boolean isConnectedToAny(ConnectivityManagerWrapper cMgr, List<String> networkTypes) {
        for (String networkType : networkTypes) {
            if (isConnected(cMgr, Integer.valueOf(networkType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a network type local id is a Wan network.
     * 
     * @param networkType A Network type as a string.
     * @return <code>true</code> if the network type local id is Wan, <code>false</code> otherwise
     * @see {@link ConnectivityUtils#getWanNetworkTypesAsStrings()}
     */
    public static boolean isWanNetworkType(String networkType) {
        return isWanNetworkType(Integer.valueOf(networkType));
    }

    /**
     * Returns whether a network type is a Wan network.
     * 
     * @param networkType A network type
     * @return <code>true</code> if the network type id is Wan, <code>false</code> otherwise
     * @see {@link ConnectivityUtils#getWanNetworkTypesAsStrings()}
     */
    public static boolean isWanNetworkType(int networkType) {
        return TYPE_WAN.contains(networkType);
    }

    /**
     * Collects {@link ConnectivityUtils#TYPE_WAN} into readable strings.
     * 
     * @return A list of network types as strings.
     * @see {@link ConnectivityUtils#TYPE_WAN}
     */
    public static List<String> getWanNetworkTypesAsStrings() {
        List<String> networkTypeStr = new ArrayList<String>();
        for (Integer networkType : TYPE_WAN) {
            networkTypeStr.add(String.valueOf(networkType));
        }
        return networkTypeStr;
    }
}
