package com.amazon.dcp.framework;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for {@link URI}s.
 */
public final class URIHelpers {

    private URIHelpers() {
    }

    /**
     * Parses a URI string.
     *
     * @param uri The string to parse.
     * @return The parsed URI.
     * @throws IllegalArgumentException if <code>uri</code> is not a valid URI.
     */
    public static URI parse(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI: " + uri, e);
        }
    }
}
