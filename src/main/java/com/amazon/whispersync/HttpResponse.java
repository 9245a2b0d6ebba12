/*
 * Serves as the common base of the response shapes: it holds the header map and defines the
 * ordering and hashing that the response classes chain to through super. Those classes compare
 * their own fields first and call compareTo here last, so headers act as the final tie-breaker.
 * equals here also reduces to compareTo == 0.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.MapValueConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;

/**
 *
 * The abstract base class for the HTTP response objects.
 *
 */
@Shape
@Wrapper
@XmlName("HttpResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public abstract class HttpResponse implements Comparable<HttpResponse> {

    /**
     * Maps header names to values; may be null, in which case it adds 0 to the hash and sorts
     * first.
     */
    private Map<String, String> headers;

    @MapKeyConstraint(
        @NestedConstraints
    )
    @MapValueConstraint(
        @NestedConstraints
    )
    @Required
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public int hashCode() {
        // Example: null headers give 1, and headers {"a"="b"} give 1 + ("a".hashCode() ^
        // "b".hashCode()) = 1 + (97 ^ 98) = 1 + 3 = 4.
        int hashCode = 1;

        hashCode += (getHeaders() == null) ? 0 : getHeaders().hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof HttpResponse)) {
            return false;
        }

        return compareTo((HttpResponse) o) == 0;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compareTo(HttpResponse o) {
        // A null argument yields -1 instead of throwing, so this object sorts before null.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        int cmp;

        Map<String, String> headers1 = this.getHeaders();
        Map<String, String> headers2 = o.getHeaders();
        if (headers1 != headers2) {
            if (headers1 == null) {
                return -1;
            }
            if (headers2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (headers1 instanceof Comparable) {
                Comparable c1 = (Comparable) headers1;
                cmp = c1.compareTo(headers2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!headers1.equals(headers2)) {
                // A Map such as HashMap is not Comparable, so differing header maps like these are
                // ordered by their hash codes.
                int hc1 = headers1.hashCode();
                int hc2 = headers2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // There are no further fields, so when the headers are equal or both null the responses
        // compare equal at this level.
        return 0;
    }
}
