/*
 * Pairs a local Record with a cloud Record, both marked required. equals delegates to compareTo,
 * which compares the local records first and the cloud records only when the local ones tie, with
 * a null record sorting before a non-null one. hashCode is 1 plus the two records' hashes, with a
 * null record adding 0.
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
@XmlName("Conflict")
public class Conflict implements Comparable<Conflict> {

    // Required Properties
    private Record local;
    private Record cloud;

    // Constructors
    public Conflict() {
    }

    // Getters and Setters
    /**
     * @return the local
     */
    @Required
    public Record getLocal() {
        return this.local;
    }

    /**
     * @param local
     *            the local to set
     */
    public void setLocal(Record local) {
        // Setters do no null check, so the required marking is not enforced while the object is
        // built.
        this.local = local;
    }

    /**
     * @return the cloud
     */
    @Required
    public Record getCloud() {
        return this.cloud;
    }

    /**
     * @param cloud
     *            the cloud to set
     */
    public void setCloud(Record cloud) {
        this.cloud = cloud;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode = hashCode + (getLocal() == null ? 0 : getLocal().hashCode());
        hashCode = hashCode + (getCloud() == null ? 0 : getCloud().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof Conflict) {
                return compareTo((Conflict) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(Conflict t) {
        if (t == null) {
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: Local
            Record o1 = getLocal();
            Record o2 = t.getLocal();
            // Skipped when both sides are the same Record instance or both null, which counts as a
            // tie for this field.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                // A Record that implements Comparable is ordered by its own compareTo. Otherwise,
                // records that are not equal fall back to hash-code order, and equal hash codes
                // leave this field tied so the cloud records decide.
                if (o1 instanceof Comparable) {
                    int result = ((Comparable<Record>) o1).compareTo(o2);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o1.equals(o2)) {
                    int hc1 = o1.hashCode();
                    int hc2 = o2.hashCode();
                    // For example, local hash codes 3 and 7 make this conflict compare lower and
                    // return -1.
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // Compares property: Cloud
            Record o3 = getCloud();
            Record o4 = t.getCloud();
            // Same null and ordering rules as for local, applied to the cloud record.
            if (o3 != o4) {
                if (o3 == null) {
                    return -1;
                }
                if (o4 == null) {
                    return 1;
                }
                if (o3 instanceof Comparable) {
                    int result = ((Comparable<Record>) o3).compareTo(o4);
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

            // Both records tied.
            return 0;
        }
    }
}
