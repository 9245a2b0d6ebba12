/*
 * Holds permission name strings as compile-time constants, nested in a lowercase permission class
 * so callers reference them as Manifest.permission fields.
 */
package com.amazon.device.sync.sdk.internal.library;

public final class Manifest {

    public static final class permission {
        public static final String AUTH_SDK = "com.amazon.identity.auth.device.perm.AUTH_SDK";
        public static final String CAN_CALL_MAP_INFORMATION_PROVIDER = "com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";
        public static final String changed = "com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";
    }
}
