/*
 * Sends sync requests through the base RPC class and follows HTTP 307 redirects automatically.
 * makeRedirectSafeRequest catches TemporaryRedirectException, which is what generateException
 * throws for a 307, and re-sends the same request to the URI in the location header. It recurses
 * with a growing count until the configured limit is passed. generateException turns other error
 * codes into specific exceptions, copying the Date and x-amzn-RequestId headers where they are
 * present. mLog is set only by member injection, which Factory.create performs right after
 * construction, so the logging paths need an injected instance.
 */
package com.amazon.device.sync.rpc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.dcp.framework.webrpc.JsonCallMetadata;
import com.amazon.dcp.framework.webrpc.RPC;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.AuthenticationFailedException;
import com.amazon.device.sync.failures.ThrottlingException;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * RPC extension that provides custom automatic redirect behavior for Sync requests.
 */
public class SyncRPC extends RPC {

    /**
     * Maximum number of redirects followed for a single request.
     */
    private static final SettingInteger MAX_RETRIES_ON_REDIRECT = new SettingInteger(SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.DEFAULT_MAX_RETRIES_ON_REDIRECT",
            5);

    /**
     * matches() requires the whole string to be digits, so a signed, decimal or date-form
     * Retry-After value is rejected and yields 0.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * Injected after construction rather than passed in; the redirect and error paths log through
     * it.
     */
    @Inject
    private DCPLog mLog;

    /**
     * Creates a new SyncRPC object
     * @param accountId the account for which the request should be made.
     */
    protected SyncRPC(final String accountId) {
        super(accountId);
    }

    @Override
    public <RequestType, ResponseType> ExecutionResult<ResponseType> makeRequest(final String uri, final RequestType request, 
                                                                                 final JsonCallMetadata<ResponseType> metadata, final String queryString)
                                                                                 throws IOException
                                                                                 {
        // Starts the redirect count at 0, so callers of the overridden entry point get redirects
        // followed without extra handling.
        return makeRedirectSafeRequest(uri, request, metadata, queryString, 0);
    }

    /**
     * Makes a basic request and does not perform automatic query redirects.
     */
    public <RequestType, ResponseType> ExecutionResult<ResponseType> makeRequestNoRedirect(final String uri, final RequestType request,
            final JsonCallMetadata<ResponseType> metadata, final String queryString) throws IOException {
        // Calls the base implementation directly with no catch, so a 307 reaches the caller as
        // TemporaryRedirectException.
        return super.makeRequest(uri, request, metadata, queryString);
    }

    /**
     * Makes a request and automatically performs query redirects.
     */
    public <RequestType, ResponseType> ExecutionResult<ResponseType> makeRedirectSafeRequest(final String uri, final RequestType request,
                                                                                            final JsonCallMetadata<ResponseType> metadata, final String queryString,
                                                                                            final int retryCount)
                                                                                            throws IOException
                                                                                            {
        // The test is strict, so counts 0 through the limit are allowed: with the default of 5, up
        // to 5 redirects are followed, and the call made for a sixth redirect (count 6) throws.
        // The setting is re-read on every call.
        if (retryCount > MAX_RETRIES_ON_REDIRECT.getValue()) {
            throw new IllegalArgumentException("Maximum number of retries attempted:" + MAX_RETRIES_ON_REDIRECT);
        }

        ExecutionResult<ResponseType> result;
        try {
            result = super.makeRequest(uri, request, metadata, queryString);
        } catch(final TemporaryRedirectException temporaryRedirectException) {
            mLog.i("Request temporarily redirected with response code: "+temporaryRedirectException.getHttpStatus()+". Making attempt number:"+(retryCount+1));
            // The same request body, metadata and query string are reused for the new target; only
            // the URI changes.
            final String newUri = temporaryRedirectException.getHeader("location");
            // Each redirect adds a stack frame; the final result or exception passes back
            // unchanged through every level.
            result = makeRedirectSafeRequest(newUri, request, metadata, queryString, retryCount+1);
        }
        return result;
    }

    @Override
    protected <ResponseType> void generateException(final ExecutionResult<ResponseType> response) {
        final int responseCode = response.getResponseCode();

        final String errorMessage = String.format("Request Failure: Response Code %d", responseCode);
        mLog.e(errorMessage);
        mLog.v("Error Response: " +response.getErrorMessage());

        // The branch order matters: 400 with Retry-After must be tested before the plain 400
        // branch, and the specific 4xx codes before the catch-all 4xx range.
        if (responseCode == 404) {
            final ResourceNotAvailableException notAvailable = new ResourceNotAvailableException();
            notAvailable.setReason(errorMessage);
            throw notAvailable;
        } else if (responseCode == 307) {
            // Carries the response headers so the catching code can read the redirect target.
            throw new TemporaryRedirectException(response.getHeaders());
        } else if (responseCode == 400 && response.getHeaders().containsKey("Retry-After")) {
            final String serverDate = getHeader(response.getHeaders(), "Date");
            final String amznReqId = getHeader(response.getHeaders(), "x-amzn-RequestId");
            // For example, Retry-After "30" gives 30000 ms; a missing, repeated or non-numeric
            // value gives 0.
            final long retryAfterTime = headerToMs(response.getHeaders().get("Retry-After"));

            throw new ThrottlingException(errorMessage, null, serverDate, amznReqId, null, retryAfterTime);
        } else if (responseCode == 400) {
            throw new IllegalArgumentException(errorMessage);
        } else if (responseCode == 403) {
            final String serverDate = getHeader(response.getHeaders(), "Date");
            final String amznReqId = getHeader(response.getHeaders(), "x-amzn-RequestId");

            throw new AccessDeniedException(errorMessage, null, serverDate, amznReqId, null);
        } else if (responseCode == 401) {
            final String serverDate = getHeader(response.getHeaders(), "Date");
            final String amznReqId = getHeader(response.getHeaders(), "x-amzn-RequestId");

            throw new AuthenticationFailedException(errorMessage, null, serverDate, amznReqId, null);
        } else if (responseCode >= 400 && responseCode < 500) {
            // unrecognized and unspecified 400-errors
            throw new IllegalArgumentException(errorMessage);
        } else {
            // anything else is thrown as an RPCException that needs to be specifically handled.
            throw new RPCException(errorMessage, responseCode, response.getHeaders());
        }
    }

    /**
     * Extracts the header value, returns null if not present.
     */
    private static String getHeader(final Map<String, List<String>> headers, final String key) {
        // Returns only the first value and looks up the key exactly as given; it returns null for
        // a null map, an absent key or an empty list.
        return headers != null && headers.get(key) != null && !headers.get(key).isEmpty() ? headers.get(key).get(0) : null;
    }

    /**
     * Extracts a value (in seconds) from an http header and converts it to ms.
     */
    private static long headerToMs(final List<String> headerValues) {
        long ms = 0;

        // Only a single header value is accepted; a repeated header falls through and the method
        // returns 0.
        if (headerValues != null && !headerValues.isEmpty() && headerValues.size() <= 1) {
            final String headerValue = headerValues.get(0);

            if (headerValue != null && !headerValue.isEmpty() && NUMBER.matcher(headerValue).matches()) {
                // Multiplies seconds by 1000; TimeUnit.convert saturates at Long.MAX_VALUE instead
                // of overflowing.
                ms = TimeUnit.MILLISECONDS.convert(Long.valueOf(headerValue), TimeUnit.SECONDS);
            }
        }

        return ms;
    }

    /**
     * A factory for creating SyncRPC.
     */
    public static class Factory {

        @Inject
        private DcpAccountManager mDcpAccountManager;

        @Inject
        private ContextScopedRoboInjector mInjector;

        /**
         * Creates SyncRPC instance.
         * @return SyncRPC.
         */
        public SyncRPC create() {
            // The account is read once here and fixed for the life of the returned instance.
            final String accountId = mDcpAccountManager.getAccount();
            final SyncRPC result = new SyncRPC(accountId);
            // Fills mLog and other injected members; without this step the logging calls in the
            // request and error paths would fail.
            mInjector.injectMembers(result);
            return result;
        }
    }
}
