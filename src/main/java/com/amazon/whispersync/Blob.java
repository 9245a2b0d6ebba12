/*
 * Holds the description of one stored blob: a url and identifier marked required, plus an optional
 * content type, content length and data string. All of equality, ordering and hashing come from
 * these five values. equals delegates to compareTo, which compares the fields in a fixed order
 * (url, identifier, content type, length, data) and returns at the first difference, with a null
 * field sorting before a non-null one. hashCode adds up the field hashes, so two blobs that
 * compare equal also hash equally.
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
@XmlName("Blob")
public class Blob implements Comparable<Blob> {

    // Required Properties
    private String url;
    private String identifier;

    // Optional Properties
    private String contentType;
    /**
     * A primitive long, so an unset length reads as 0 rather than null, and a blob with length 0
     * cannot be told apart from one never given a length.
     */
    private long contentLength;
    private String data;

    // Constructors
    public Blob() {
    }

    // Getters and Setters
    /**
     * @return the url
     */
    @Required
    public String getUrl() {
        return this.url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        // No validation: null is accepted even though the getter is marked required, and such a
        // blob then sorts before any blob that has a url.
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

    /**
     * @return the contentType
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * @param contentType
     *            the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the contentLength
     */
    public long getContentLength() {
        return this.contentLength;
    }

    /**
     * @param contentLength
     *            the contentLength to set
     */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * @return the data
     */
    public String getData() {
        return this.data;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int hashCode() {
        // The hash starts at 1 and each field's hash is added, with a null field adding 0 and int
        // overflow wrapping. Because addition ignores order, swapping values between fields leaves
        // the hash unchanged: url "a" with identifier "b" and url "b" with identifier "a" hash
        // alike while comparing unequal.
        int hashCode = 1;
        hashCode = hashCode + (getUrl() == null ? 0 : getUrl().hashCode());
        hashCode = hashCode + (getIdentifier() == null ? 0 : getIdentifier().hashCode());
        hashCode = hashCode + (getContentType() == null ? 0 : getContentType().hashCode());
        // Folds the 64-bit length into an int by XOR-ing its high and low 32-bit halves: a length
        // of 5 adds 5, and a length of 2^32 (high half 1, low half 0) adds 1.
        hashCode = hashCode + (int) (getContentLength() ^ (getContentLength() >>> 32));
        hashCode = hashCode + (getData() == null ? 0 : getData().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // instanceof is false for null, so equals(null) returns false without reaching
            // compareTo; for another Blob the result is exactly compareTo == 0, which keeps equals
            // consistent with the ordering.
            if (o instanceof Blob) {
                return compareTo((Blob) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(Blob t) {
        // A null argument is ordered after this blob (returns -1) instead of throwing.
        if (t == null) {
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: Url
            String o1 = getUrl();
            String o2 = t.getUrl();
            // The reference check covers both-null and the same String instance in one step;
            // otherwise a null side sorts first, so a null url here gives -1 and a null url on t
            // gives 1.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    // String ordering is lexicographic by char value; a nonzero result decides the
                    // whole comparison, while zero moves on to the identifier.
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

            // Compares property: Identifier
            String o3 = getIdentifier();
            String o4 = t.getIdentifier();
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

            // Compares property: ContentType
            String o5 = getContentType();
            String o6 = t.getContentType();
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

            // Compares property: ContentLength
            long o7 = getContentLength();
            long o8 = t.getContentLength();
            // Lengths compare numerically, e.g. 10 against 20 returns -1 whatever the data that
            // follows.
            if (o7 < o8) {
                return -1;
            } else if (o7 > o8) {
                return 1;
            }

            // Compares property: Data
            String o9 = getData();
            String o10 = t.getData();
            if (o9 != o10) {
                if (o9 == null) {
                    return -1;
                }
                if (o10 == null) {
                    return 1;
                }
                if (o9 instanceof Comparable) {
                    int result = ((Comparable<String>) o9).compareTo(o10);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o9.equals(o10)) {
                    int hc1 = o9.hashCode();
                    int hc2 = o10.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // Reached only when all five fields tie.
            return 0;
        }
    }
}
