/*
 * Base type for the service's request shapes, mapped to an XML name and namespace by its
 * annotations. It has no fields, so every instance hashes to 1 and compares equal to every other
 * instance.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 *
 * The abstract base class for the HTTP request objects.
 *
 */
@Shape
@Wrapper
@XmlName("HttpRequest")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public abstract class HttpRequest implements Comparable<HttpRequest> {

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof HttpRequest)) {
            return false;
        }

        return compareTo((HttpRequest) o) == 0;
    }

    @Override
    public int compareTo(HttpRequest o) {
        if (o == null) {
            // A null argument sorts after this object; any non-null request ties.
            return -1;
        }

        return 0;
    }
}
