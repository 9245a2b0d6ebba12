package com.amazon.dcp.framework.auth;

/**
 * The ways a web call is authenticated.
 */
public enum DcpAuthType {
    /**
     * The device's own token, sent in the x-adp-token header.
     */
    ADPAuthenticator,

    /**
     * An OAuth access token, sent as "Authorization: Bearer token".
     */
    OAuth
}
