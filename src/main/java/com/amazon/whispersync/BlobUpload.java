/*
 * Describes where one blob is to be uploaded, with a url and identifier marked @Required and an
 * optional S3 location. Ordering checks the location, then the url, then the identifier, and stops
 * at the first field that differs. A null field ranks before a non-null one. equals is compareTo
 * returning 0. hashCode sums the three field hashes from 1, so swapping the url and identifier
 * values keeps the hash but still compares as unequal.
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
@XmlName("BlobUpload")
public class BlobUpload implements Comparable<BlobUpload> {

    // Optional Properties
    private S3Location s3Location;

    // Required Properties
    private String url;
    private String identifier;

    // Constructors
    public BlobUpload() {
    }

    // Getters and Setters
    /**
     * @return the s3Location
     */
    public S3Location getS3Location() {
        // The location may stay null; null locations sort first in compareTo and add 0 to the
        // hash.
        return this.s3Location;
    }

    /**
     * @param s3Location
     *            the s3Location to set
     */
    public void setS3Location(S3Location s3Location) {
        this.s3Location = s3Location;

    }

    /**
     * @return the url
     */
    @Required
    public String getUrl() {
        // Marked @Required, but nothing here enforces it; the field is null until setUrl runs.
        return this.url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;

    }

    /**
     * @return the identifier
     */
    @Required
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * @param identifier
     *            the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;

    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // With all three fields null the hash is 1. Each non-null field adds its own hash, and the
        // int sum wraps on overflow.
        hashCode = hashCode + (getS3Location() == null ? 0 : getS3Location().hashCode());
        hashCode = hashCode + (getUrl() == null ? 0 : getUrl().hashCode());
        hashCode = hashCode + (getIdentifier() == null ? 0 : getIdentifier().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof BlobUpload) {
                // True only when all three fields compare equal in compareTo.
                return compareTo((BlobUpload) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(BlobUpload t) {
        if (t == null) {
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: S3Location
            S3Location o1 = getS3Location();
            S3Location o2 = t.getS3Location();
            // When S3Location is Comparable, its own compareTo orders the locations. Otherwise,
            // unequal locations are ordered by hash code, and unequal ones with the same hash fall
            // through to the url.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    int result = ((Comparable<S3Location>) o1).compareTo(o2);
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

            // Compares property: Url
            String o3 = getUrl();
            String o4 = t.getUrl();
            // Reached only when the locations match or are both null; the url then decides by
            // String ordering.
            if (o3 != o4) {
                if (o3 == null) {
                    return -1;
                }
                if (o4 == null) {
                    return 1;
                }
                if (o3 instanceof Comparable) {
                    int result = ((Comparable<String>) o3).compareTo(o4);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o3.equals(o4)) {
                    int hc1 = o3.hashCode();
                    int hc2 = o4.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // Compares property: Identifier
            String o5 = getIdentifier();
            String o6 = t.getIdentifier();
            // The identifier is the last tie-breaker. With equal location and url, identifiers "a"
            // and "b" give a negative result.
            if (o5 != o6) {
                if (o5 == null) {
                    return -1;
                }
                if (o6 == null) {
                    return 1;
                }
                if (o5 instanceof Comparable) {
                    int result = ((Comparable<String>) o5).compareTo(o6);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o5.equals(o6)) {
                    int hc1 = o5.hashCode();
                    int hc2 = o6.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // Zero only when every field matched or was null on both sides, which equals turns
            // into true.
            return 0;
        }
    }
}
