/*
 * Wraps one list of BlobUpload values as an HttpResponse subtype and gives it value semantics.
 * Equality, hashing and ordering are derived from that list plus whatever the parent contributes,
 * and equals is defined as compareTo returning zero, so the two methods must change together.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;

@Shape
@Wrapper
@XmlName("CreateBlobsResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class CreateBlobsResponse extends HttpResponse {
    private List<BlobUpload> blobs;

    @Required
    public List<BlobUpload> getBlobs() {
        return blobs;
    }

    public void setBlobs(List<BlobUpload> blobs) {
        this.blobs = blobs;
    }

    @Override
    public int hashCode() {
        // Starts from 1 so a null list still adds a fixed term; with blobs null and a parent hash
        // of h the result is 1*31 + h.
        int hashCode = 1;
        hashCode += (getBlobs() == null ? 0 : getBlobs().hashCode());
        return hashCode*31 + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CreateBlobsResponse)) {
            return false;
        }
        return compareTo((CreateBlobsResponse)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(HttpResponse o) {
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }
        if (!(o instanceof CreateBlobsResponse)) {
            return 1;
        }
        CreateBlobsResponse that = (CreateBlobsResponse)o;

        // The Comparable branch runs only if the runtime list class implements Comparable, and
        // standard JDK lists such as ArrayList do not, so the usual path is equals followed by a
        // hash-code comparison; lists that differ but share a hash code make this step undecided
        // and fall through to the parent comparison.
        List value = getBlobs();
        List thatValue = that.getBlobs();
        if (value != thatValue) {
            if (value == null) {
                return -1;
            }
            if (thatValue == null) {
                return 1;
            }

            if (value instanceof Comparable) {
                Comparable left = (Comparable)value;
                int comp = left.compareTo(thatValue);
                if (comp != 0) {
                    return comp;
                }
            } else {
                if (value.equals(thatValue) == false) {
                    int thisCode = value.hashCode();
                    int thatCode = thatValue.hashCode();
                    if (thisCode < thatCode) {
                        return -1;
                    } else if (thisCode > thatCode) {
                        return 1;
                    }
                }
            }
        }

        return super.compareTo(o);
    }
}
