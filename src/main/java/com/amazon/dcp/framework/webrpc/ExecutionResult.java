package com.amazon.dcp.framework.webrpc;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one web call: response code, headers, and either the response object or the error body.
 */
public class ExecutionResult<ResponseType> {

    private final int mResponseCode;

    private final Map<String, List<String>> mHeaders;

    private final ResponseType mResponse;

    private final String mErrorMessage;

    ExecutionResult(final int responseCode, final Map<String, List<String>> headers, final ResponseType response,
            final String errorMessage) {
        mResponseCode = responseCode;
        mHeaders = headers;
        mResponse = response;
        mErrorMessage = errorMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return the response headers; the names are looked up ignoring case.
     */
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    /**
     * @return the response read from the body, or null for a failed call or a call without a response class.
     */
    public ResponseType getResponse() {
        return mResponse;
    }

    /**
     * @return the body of a failed call, or null for a successful one.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
