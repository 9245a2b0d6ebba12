/*
 * Holds request configuration made through the wrapper's setters and is never executed itself;
 * instead it copies that configuration onto fresh connections opened on its URL. createConnection
 * opens a new URLConnection and hands it to populateConnectionParameters. That method sets the
 * hostname verifier and socket factory for HTTPS, and the method, streaming mode and redirect flag
 * for HTTP. It then copies the general flags, timeouts and every value of every request property.
 * The streaming lengths are kept in local fields because the overrides record them as they are
 * set.
 */
package com.amazon.dcp.framework.iuc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** Service class for initial creation of internal connection */
class ConnectionPrototype extends ConnectionWrapper implements ConnectionFactory {
    public ConnectionPrototype(URL url) throws IOException {
        super(url);
        putInnerConnection(url.openConnection());
    }

    @Override
    public URLConnection createConnection() {
        try {
            // Each call opens a separate connection, so one prototype can seed several attempts.
            URLConnection connection = getURL().openConnection();
            populateConnectionParameters(connection);
            return connection;
        }
        catch (IOException e) {
            // The IOException is rethrown unchecked because the overridden method declares none.
            throw new IllegalStateException("Cannot open connection", e);
        }
    }

    @Override
    public URL getTargetURL() {
        return getURL();
    }

    @Override
    public void populateConnectionParameters(URLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setHostnameVerifier(getHostnameVerifier());
            https.setSSLSocketFactory(getSSLSocketFactory());
        }

        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                http.setRequestMethod(getRequestMethod());
            }
            catch (ProtocolException e) {
                // Rethrown unchecked, without the original ProtocolException as cause.
                throw new IllegalStateException("Connection has been already executed");
            }
            // A null length means the mode was never set, so the connection keeps its default
            // streaming behaviour.
            if (mChunkLength != null) {
                http.setChunkedStreamingMode(mChunkLength);
            }
            if (mContentLength != null) {
                http.setFixedLengthStreamingMode(mContentLength);
            }
            http.setInstanceFollowRedirects(getInstanceFollowRedirects());
        }
        connection.setAllowUserInteraction(getAllowUserInteraction());
        connection.setConnectTimeout(getConnectTimeout());
        connection.setDefaultUseCaches(getDefaultUseCaches());
        connection.setDoInput(getDoInput());
        connection.setDoOutput(getDoOutput());
        connection.setIfModifiedSince(getIfModifiedSince());
        connection.setReadTimeout(getReadTimeout());
        connection.setUseCaches(getUseCaches());
        Map<String, List<String>> properties = getRequestProperties();
        // Values are added one by one with addRequestProperty, so multi-valued headers keep every
        // value instead of only the last.
        for (Map.Entry<String, List<String>> property : properties.entrySet()) {
            for (String value : property.getValue()) {
                connection.addRequestProperty(property.getKey(), value);
            }
        }
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        super.setChunkedStreamingMode(chunkLength);
        // Recorded only after the wrapper's setter returns, so a setter that throws leaves no
        // length behind.
        mChunkLength = chunkLength;
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        super.setFixedLengthStreamingMode(contentLength);
        mContentLength = contentLength;
    }

    @Override
    protected void onExecutionRequested() {
        // The prototype serves only as a template; any attempt to run it fails at once.
        throw new IllegalStateException("Prototype should not be executed");
    }

    private Integer mChunkLength = null;
    private Integer mContentLength = null;
}
