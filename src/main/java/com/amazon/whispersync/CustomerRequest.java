/*
 * Abstract request base that adds no fields. It narrows equality and ordering to CustomerRequest
 * instances and defers to HttpRequest for the actual comparison and hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * The abstract base class for the requests made on behalf of a customer.
 */
@Shape
@Wrapper
@XmlName("CustomerRequest")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public abstract class CustomerRequest extends HttpRequest {
    @Override
    public int hashCode() {
        // Offsets the HttpRequest hash by 31, e.g. a base hash of 100 becomes 131.
        return super.hashCode() + 31;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CustomerRequest)) {
            return false;
        }
        return compareTo((CustomerRequest)o) == 0;
    }

    @Override
    public int compareTo(HttpRequest o) {
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }
        // Any HttpRequest outside this hierarchy compares greater (1) and so is never equal.
        if (!(o instanceof CustomerRequest)) {
            return 1;
        }
        return super.compareTo(o);
    }
}
