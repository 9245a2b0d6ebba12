/*
 * Describes a stored object's location together with the credentials to reach it: a bucket and key
 * plus an access key id, a secret access key and a session token, all strings. Each getter is
 * marked required for the shape mapping, but the setters store any value, including null.
 * Equality, hashing and ordering all run over the five fields. compareTo checks them in the order
 * bucket, key, access key id, secret access key and session token. equals is a zero comparison,
 * and hashCode sums the field hashes.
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
@XmlName("S3Location")
public class S3Location implements Comparable<S3Location> {

    // Required Properties
    private String bucket;
    /**
     * Together with the bucket, this identifies the stored object, and it is compared second.
     */
    private String key;
    private String accessKeyId;
    private String secretAccessKey;
    /**
     * The three credential fields count toward equals and hashCode just like the location fields.
     * Two instances naming the same object with different credentials are therefore unequal.
     */
    private String sessionToken;

    // Constructors
    public S3Location() {
    }

    // Getters and Setters
    /**
     * @return the bucket
     */
    @Required
    public String getBucket() {
        // Returns whatever was last set, or null if nothing was; the required marker is not
        // checked in this class.
        return this.bucket;
    }

    /**
     * @param bucket
     *            the bucket to set
     */
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /**
     * @return the key
     */
    @Required
    public String getKey() {
        return this.key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the accessKeyId
     */
    @Required
    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    /**
     * @param accessKeyId
     *            the accessKeyId to set
     */
    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    /**
     * @return the secretAccessKey
     */
    @Required
    public String getSecretAccessKey() {
        return this.secretAccessKey;
    }

    /**
     * @param secretAccessKey
     *            the secretAccessKey to set
     */
    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    /**
     * @return the sessionToken
     */
    @Required
    public String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * @param sessionToken
     *            the sessionToken to set
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // A running sum from 1 in which each null field adds 0; e.g. bucket "a" with everything
        // else null gives 1 + 97 = 98. Int overflow wraps silently.
        hashCode = hashCode + (getBucket() == null ? 0 : getBucket().hashCode());
        hashCode = hashCode + (getKey() == null ? 0 : getKey().hashCode());
        hashCode = hashCode + (getAccessKeyId() == null ? 0 : getAccessKeyId().hashCode());
        hashCode = hashCode + (getSecretAccessKey() == null ? 0 : getSecretAccessKey().hashCode());
        hashCode = hashCode + (getSessionToken() == null ? 0 : getSessionToken().hashCode());
        // Equal field values produce equal sums, which keeps hash-based collections consistent
        // with equals.
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof S3Location) {
                // Delegates to compareTo, so equality requires all five fields to tie.
                return compareTo((S3Location) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(S3Location t) {
        if (t == null) {
            // For a null argument this location orders first, and no field is read.
            return -1;
        }
        if (t == this) {
            // The identity shortcut skips reading the fields when an object is compared with
            // itself.
            return 0;
        } else {

            // Compares property: Bucket
            String o1 = getBucket();
            String o2 = t.getBucket();
            // Bucket is the primary sort key, and both null or the same reference counts as a tie.
            if (o1 != o2) {
                if (o1 == null) {
                    // A null bucket on this side sorts before any bucket on the other side.
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    // Lexicographic comparison; e.g. bucket "a" against "b" returns -1, and the
                    // key and credentials are then not compared.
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

            // Compares property: Key
            String o3 = getKey();
            String o4 = t.getKey();
            // Key decides only when the buckets tie; e.g. keys "x/1" and "x/2" give -1 from
            // comparing '1' with '2'.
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

            // Compares property: AccessKeyId
            String o5 = getAccessKeyId();
            String o6 = t.getAccessKeyId();
            // The credential fields break any remaining ties in declaration order, starting with
            // the access key id.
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

            // Compares property: SecretAccessKey
            String o7 = getSecretAccessKey();
            String o8 = t.getSecretAccessKey();
            // The secret access key is compared like the other fields, so its value affects both
            // ordering and equality.
            if (o7 != o8) {
                if (o7 == null) {
                    return -1;
                }
                if (o8 == null) {
                    return 1;
                }
                if (o7 instanceof Comparable) {
                    int result = ((Comparable<String>) o7).compareTo(o8);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o7.equals(o8)) {
                    int hc1 = o7.hashCode();
                    int hc2 = o8.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // Compares property: SessionToken
            String o9 = getSessionToken();
            String o10 = t.getSessionToken();
            // Session token is the final tie breaker; a null token here against a non-null one
            // there yields -1.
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
