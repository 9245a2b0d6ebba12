/*
 * Marks a blob fetch request that adds no fields to BlobRequest. It narrows equality and ordering
 * to its own type and then defers to the inherited comparison.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Request of a GetBlob call.
 */
@Shape
@Wrapper
@XmlName("GetBlobRequest")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class GetBlobRequest extends BlobRequest {

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // With no own fields this is 31 * 1 + super.hashCode(), that is, the inherited hash plus
        // 31.
        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetBlobRequest)) {
            return false;
        }

        return compareTo((GetBlobRequest) o) == 0;
    }

    @Override
    public int compareTo(HttpRequest o) {
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A request of any other HttpRequest type sorts after this one.
        if (!(o instanceof GetBlobRequest)) {
            return 1;
        }

        return super.compareTo(o);
    }
}
