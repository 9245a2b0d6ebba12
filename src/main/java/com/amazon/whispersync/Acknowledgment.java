/*
 * Pairs a key with a server sync count, and compareTo defines both ordering and equality. equals
 * is true exactly when compareTo gives 0. The comparison checks the key first and the count
 * second, ranking a null field before a non-null one. hashCode adds the field hashes, so objects
 * that compare as 0 share a hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("Acknowledgment")
public class Acknowledgment implements Comparable<Acknowledgment> {

    private String key;
    private Long serverSyncCount;

    // Constructors
    public Acknowledgment() {
    }

    // Getters and Setters
    /**
     * @return the key
     */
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
     * @return the serverSyncCount
     */
    public Long getServerSyncCount() {
        return this.serverSyncCount;
    }

    /**
     * @param serverSyncCount
     *            the serverSyncCount to set
     */
    public void setServerSyncCount(Long serverSyncCount) {
        this.serverSyncCount = serverSyncCount;
    }

    @Override
    public int hashCode() {
        // Summed from 1: for a null key and a count of 5 the result is 1 + 0 + 5 = 6, since a
        // Long's hash for a small non-negative value equals that value.
        int hashCode = 1;
        hashCode = hashCode + (getKey() == null ? 0 : getKey().hashCode());
        hashCode = hashCode + (getServerSyncCount() == null ? 0 : getServerSyncCount().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof Acknowledgment) {
                return compareTo((Acknowledgment) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(Acknowledgment t) {
        if (t == null) {
            // Against null this object reports itself as the smaller one.
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: Key
            String o1 = getKey();
            String o2 = t.getKey();
            // The reference check skips work when both keys are the same object or both null. For
            // keys "a" and "b", String ordering returns a negative value and the counts are never
            // read.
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

            // Compares property: ServerSyncCount
            Long o3 = getServerSyncCount();
            Long o4 = t.getServerSyncCount();
            // Reached only when the keys compare equal; Long ordering then decides, so counts 3
            // and 5 give -1 and equal counts fall through to 0.
            if (o3 != o4) {
                if (o3 == null) {
                    return -1;
                }
                if (o4 == null) {
                    return 1;
                }
                if (o3 instanceof Comparable) {
                    int result = ((Comparable<Long>) o3).compareTo(o4);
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

            return 0;
        }
    }
}
