package com.amazon.dcp.framework;

import android.os.Build;

/**
 * Collection of methods for comparing the system SDK
 * version to certain milestones.
 *
 */
public final class SystemVersionHelpers {

    /**
     * Any SDK version greater than ICE_CREAM_SANDWICH should
     * be greater than this version.
     */
    private static final int JELLY_BEAN = 16;
    
    /**
     * Any SDK version greater than HONEYCOMB should
     * be greater than this version.
     */
    private static final int ICE_CREAM_SANDWICH = 14;
    
    /**
     * Any SDK version of HONEYCOMB and above should be
     * greater than this.
     */
    private static final int HONEYCOMB = 11;

    /**
     * Initialize a new instance of SystemVersionHelpers.
     * This is a helper class that is not meant to be instantiated,
     * so the constructor is private.
     */
    private SystemVersionHelpers() {
    }
    
    /**
     * Can be used to check if the SDK version is less than Honeycomb.
     * For example: if a compile time method is only accessible for versions >= Honeycomb
     * then one can compare the SDK integer to HoneyComb
     * @return true if the SDK version is less than honeycomb.
     */
    public static boolean isLessThanHoneycomb() {
        return Build.VERSION.SDK_INT < HONEYCOMB;
    }
    
    /**
     * Can be used to check if the SDK version is less than Ice Cream Sandwich.
     * For example: if a compile time method is only accessible for versions >= Ice Cream Sandwich
     * then one can compare the SDK integer to IceCreamSandwich.
     * @return true if the SDK version is less than ice cream sandwich.
     */
    public static boolean isLessThanIceCreamSandwich() {
        return Build.VERSION.SDK_INT < ICE_CREAM_SANDWICH;
    }

    /**
     * Can be used to check if the SDK version is less than Jelly Bean.
     * For example: if a compile time method is only accessible for versions >= Jelly Bean
     * then one can compare the SDK integer to JellyBean.
     * @return true if the SDK version is less than jelly bean.
     */
    public static boolean isLessThanJellyBean() {
        return Build.VERSION.SDK_INT < JELLY_BEAN;
    }
}
