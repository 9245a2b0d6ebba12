package com.amazon.device.sync.rpc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents a generic RPC exception associated with the launching or receiving of a JSON RPC operation.
 */
public class RPCException extends RuntimeException {

    private int mHttpStatus;
    private Map<String, List<String>> mHeaders;

    /**
     * Creates an instance of a Sync exception
     *
     * @param detailMessage detail of the exception
     * @param httpStatus HTTP status code
     * @param headers response headers, may be null
     */
    public RPCException(final String detailMessage, final int httpStatus,
                        final Map<String, List<String>> headers) {
        super(detailMessage);
        this.mHttpStatus = httpStatus;
        if (headers == null) {
            this.mHeaders = Collections.emptyMap();
        } else {
            this.mHeaders = headers;
        }
    }

    /**
     * The HTTP status code for responses to this RPC
     *
     * @return the HTTP status code
     */
    public int getHttpStatus() {
        return mHttpStatus;
    }

    /**
     * Returns all response headers
     *
     * @return Headers for the response. This is guaranteed to be nonnull, though may be empty
     */
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    /**
     * Returns the first header value of the header, or {@code null}, if the header does not exist
     *
     * @param header the header to look up.
     * @return The first String value of the header if one exists. This will be null if the header key does not match
     *         any header for the response.
     */
    public String getHeader(final String header) {
        String headerValue = null;
        List<String> headerVals = getHeaders().get(header);
        if (headerVals != null) {
            if (!headerVals.isEmpty()) {
                headerValue = headerVals.get(0);
            }
        }
        return headerValue;
    }
}
