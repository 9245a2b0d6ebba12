/*
 * Request for a number of blobs on behalf of a customer. The count is a primitive int that
 * defaults to 0 until set. Equality, hashing and ordering consider it ahead of the customer
 * request base's fields, and equals is compareTo returning 0.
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
@XmlName("CreateBlobsRequest")
public class CreateBlobsRequest extends CustomerRequest {

    // Required Properties
    private int numberOfBlobs;

    // Constructors
    public CreateBlobsRequest() {
    }

    // Getters and Setters
    /**
     * @return the numberOfBlobs
     */
    @Required
    public int getNumberOfBlobs() {
        return this.numberOfBlobs;
    }

    /**
     * @param numberOfBlobs
     *            the numberOfBlobs to set
     */
    public void setNumberOfBlobs(int numberOfBlobs) {
        this.numberOfBlobs = numberOfBlobs;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        // With numberOfBlobs 3 this yields (1 + 3) * 31 = 124 plus the parent hash; very large
        // counts wrap on int overflow.
        hashCode = hashCode + getNumberOfBlobs();
        hashCode = hashCode * prime + super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof CreateBlobsRequest) {
                return compareTo((CreateBlobsRequest) o) == 0;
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
            if (!(first instanceof CreateBlobsRequest)) {
                // Any other HttpRequest type makes this object compare greater before the count is
                // read.
                return 1;
            }
            CreateBlobsRequest t = (CreateBlobsRequest) first;

            // Compares property: NumberOfBlobs
            int i1 = getNumberOfBlobs();
            int i2 = t.getNumberOfBlobs();
            // Uses comparisons rather than subtracting the counts, so Integer.MIN_VALUE against 1
            // still orders correctly; 2 against 5 returns -1.
            if (i1 < i2) {
                return -1;
            } else if (i1 > i2) {
                return 1;
            }
            // Equal counts defer to the parent's comparison of the inherited fields.
            return super.compareTo(first);
        }
    }
}
