package com.amazon.dcp.framework.webrpc;

import com.amazon.dcp.framework.auth.DcpAuthType;

import java.net.URI;
import java.util.Map;

/**
 * Describes one kind of JSON web call: where it goes, how it is sent and authenticated, and what it answers.
 */
public abstract class JsonCallMetadata<ResponseType> {

    /**
     * @return the URI that relative request URIs resolve against.
     */
    public abstract URI getBaseUri();

    /**
     * @return the name of the operation.
     */
    public abstract String getName();

    /**
     * @return the HTTP method of the call.
     */
    public abstract String getRequestMethod();

    /**
     * @return how the call is authenticated.
     */
    public abstract DcpAuthType getAuthType();

    /**
     * @return true if the request body is sent gzip compressed.
     */
    public abstract boolean isCompressionEnabled();

    /**
     * @return the headers sent with the call; null values are left out.
     */
    public abstract Map<String, String> getHeaders();

    /**
     * @return true if the response code is a success of this call; any other code goes to
     *         {@link RPC#generateException}.
     */
    public abstract boolean isSuccessfulResponseCode(int responseCode);

    /**
     * @return the class the response body is read into, or null if the body is not read.
     */
    public abstract Class<ResponseType> getResponseClass();

    /**
     * @return true if the call is made without authentication.
     */
    public abstract boolean allowAnonymousCall();
}
