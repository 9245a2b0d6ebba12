/*
 * Extends CustomerRequest with an optional reason string and defines value equality over it.
 * equals is compareTo == 0. compareTo orders by reason and then defers to the inherited
 * comparison, and hashCode folds the reason hash into the inherited one.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Request of a GetDirectory call.
 */
@Shape
@Wrapper
@XmlName("GetDirectoryRequest")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class GetDirectoryRequest extends CustomerRequest {

    /**
     * Optional free-text field; a null reason sorts before any non-null one.
     */
    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // Example: reason "a" (hash 97) gives (1 + 97) * 31 + super.hashCode() = 3038 +
        // super.hashCode().
        hashCode += (getReason() == null) ? 0 : getReason().hashCode();

        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetDirectoryRequest)) {
            return false;
        }

        return compareTo((GetDirectoryRequest) o) == 0;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compareTo(HttpRequest o) {
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // Other request types sort after this one.
        if (!(o instanceof GetDirectoryRequest)) {
            return 1;
        }

        GetDirectoryRequest t = (GetDirectoryRequest) o;
        int cmp;

        String reason1 = this.getReason();
        String reason2 = t.getReason();
        // Identical or both-null reasons skip straight to the inherited comparison.
        if (reason1 != reason2) {
            if (reason1 == null) {
                return -1;
            }
            if (reason2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (reason1 instanceof Comparable) {
                // Strings are Comparable, so reasons order lexicographically; for example, "a"
                // sorts before "b".
                Comparable c1 = (Comparable) reason1;
                cmp = c1.compareTo(reason2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!reason1.equals(reason2)) {
                int hc1 = reason1.hashCode();
                int hc2 = reason2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // The reasons tie, so the superclass comparison decides.
        return super.compareTo(o);
    }
}
