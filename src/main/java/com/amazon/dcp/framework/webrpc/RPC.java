package com.amazon.dcp.framework.webrpc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.auth.DcpAuthType;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Makes JSON web calls for an account over HTTP. Redirects are not followed: a code that the call's metadata
 * does not take as a success goes to {@link #generateException}.
 */
public class RPC {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String mAccountId;

    @Inject
    private DcpAccountManager mDcpAccountManager;

    /**
     * @param accountId the account whose token authenticates the calls, may be null.
     */
    protected RPC(final String accountId) {
        mAccountId = accountId;
    }

    /**
     * Makes one call.
     *
     * @param uri the URI to call, absolute or relative to the metadata's base URI.
     * @param request the object sent as the JSON body, or null for no body.
     * @param md the metadata of the call.
     * @param queryString query parameters appended to the URI, may be null or empty.
     * @return the result; its response is read from the body into the metadata's response class.
     * @throws IOException if the call could not be made or its response could not be read.
     */
    public <RequestType, ResponseType> ExecutionResult<ResponseType> makeRequest(final String uri,
            final RequestType request, final JsonCallMetadata<ResponseType> md, final String queryString)
            throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) resolve(md.getBaseUri(), uri, queryString).toURL().openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(md.getRequestMethod());
            for (final Map.Entry<String, String> header : md.getHeaders().entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!md.allowAnonymousCall()) {
                authenticate(connection, md.getAuthType());
            }
            if (request != null) {
                writeBody(connection, request, md.isCompressionEnabled());
            }

            final int responseCode = connection.getResponseCode();
            final Map<String, List<String>> headers =
                    new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null name.
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
            final String body = readBody(connection, responseCode);

            if (md.isSuccessfulResponseCode(responseCode)) {
                final ResponseType response = md.getResponseClass() == null || body.isEmpty() ? null
                        : MAPPER.readValue(body, md.getResponseClass());
                return new ExecutionResult<ResponseType>(responseCode, headers, response, null);
            }
            final ExecutionResult<ResponseType> failure =
                    new ExecutionResult<ResponseType>(responseCode, headers, null, body);
            generateException(failure);
            return failure;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Called with the result of a call whose response code the metadata refused.
     *
     * @throws IOException holding the response code and the body of the response.
     */
    protected <ResponseType> void generateException(final ExecutionResult<ResponseType> response)
            throws IOException {
        throw new IOException("Request failed with response code " + response.getResponseCode() + ": "
                + response.getErrorMessage());
    }

    /**
     * Sends the token of the account the way the auth type asks; nothing is sent when the account has no token.
     */
    private void authenticate(final HttpURLConnection connection, final DcpAuthType authType) {
        final String token = mDcpAccountManager.getToken(mAccountId);
        if (token == null) {
            return;
        }
        switch (authType) {
            case OAuth:
                connection.setRequestProperty("Authorization", "Bearer " + token);
                break;
            case ADPAuthenticator:
                connection.setRequestProperty("x-adp-token", token);
                break;
        }
    }

    private static void writeBody(final HttpURLConnection connection, final Object request, final boolean compress)
            throws IOException {
        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        connection.setDoOutput(true);
        final OutputStream out = compress ? new GZIPOutputStream(connection.getOutputStream())
                : connection.getOutputStream();
        try {
            MAPPER.writeValue(out, request);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the body of the response, the error body for a code of 400 or more; empty when there is none.
     */
    private static String readBody(final HttpURLConnection connection, final int responseCode) throws IOException {
        final InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Resolves the URI against the base URI and appends the query string.
     */
    private static URI resolve(final URI baseUri, final String uri, final String queryString) {
        String target = uri;
        if (queryString != null && !queryString.isEmpty()) {
            target += (uri.indexOf('?') < 0 ? "?" : "&") + queryString;
        }
        // A base without a path resolves relative URIs as if its path were "/".
        final URI base = baseUri.getRawPath() == null || baseUri.getRawPath().isEmpty() ? baseUri.resolve("/") : baseUri;
        return base.resolve(target);
    }
}
