/*
 * Concrete dataset request with no fields of its own; it reuses the identifier comparison from
 * DatasetRequest and only narrows the type checks.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName("DeleteDatasetRequest")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class DeleteDatasetRequest extends DatasetRequest {
    @Override
    public int hashCode() {
        // Adds 31 to the inherited hash, so a parent value of h becomes h + 31.
        return super.hashCode() + 31;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeleteDatasetRequest)) {
            return false;
        }
        return compareTo((DeleteDatasetRequest)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(HttpRequest o) {
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }
        // Other request types give 1 before the inherited identifier comparison runs.
        if (!(o instanceof DeleteDatasetRequest)) {
            return 1;
        }
        return super.compareTo(o);
    }
}
