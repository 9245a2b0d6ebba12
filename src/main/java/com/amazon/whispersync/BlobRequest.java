/*
 * Abstract request naming one blob by its identifier, layered on the fields the customer request
 * base holds; it must be extended to be instantiated. Its equals, hashCode and compareTo consider
 * the identifier first and then defer to the parent's versions, and equals is compareTo returning
 * 0.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("BlobRequest")
public abstract class BlobRequest extends CustomerRequest {

    // Required Properties
    private String blobIdentifier;

    // Constructors
    public BlobRequest() {
    }

    // Getters and Setters
    /**
     * @return the blobIdentifier
     */
    @Required
    public String getBlobIdentifier() {
        // Marked @Required, but the field has no default, so it is null until setBlobIdentifier
        // runs.
        return this.blobIdentifier;
    }

    /**
     * @param blobIdentifier
     *            the blobIdentifier to set
     */
    public void setBlobIdentifier(String blobIdentifier) {
        this.blobIdentifier = blobIdentifier;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        hashCode = hashCode + (getBlobIdentifier() == null ? 0 : getBlobIdentifier().hashCode());
        hashCode = hashCode * prime + super.hashCode();
        // Computes (1 + identifier hash) * 31 + parent hash. A null identifier contributes 0,
        // giving 31 plus the parent hash.
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof BlobRequest) {
                // Because equality goes through compareTo, a subclass that overrides compareTo
                // also changes what equals means for it.
                return compareTo((BlobRequest) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(HttpRequest first) {
        if (first == null) {
            return -1;
        }
        if (first == this) {
            return 0;
        } else {
            if (!(first instanceof BlobRequest)) {
                // An HttpRequest outside this type makes this object compare greater without
                // reading any field.
                return 1;
            }
            BlobRequest t = (BlobRequest) first;

            // Compares property: BlobIdentifier
            String o1 = getBlobIdentifier();
            String o2 = t.getBlobIdentifier();
            // Identifiers use String ordering with null first. "blob-1" against "blob-2" returns a
            // negative value and the parent is never consulted.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    int result = ((Comparable<String>) o1).compareTo(o2);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o1.equals(o2)) {
                    int hc1 = o1.hashCode();
                    int hc2 = o2.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }
            // Only equal or both-null identifiers reach the parent's comparison of the inherited
            // fields.
            return super.compareTo(first);
        }
    }
}
