/*
 * Value pairing a reason type string with a string-to-string metadata map, and an annotation
 * limits the type to five listed values. It implements Comparable itself and has no superclass
 * fields. compareTo orders by reason type, then by metadata, and returns 0 when both tie. equals
 * is compareTo returning 0, and hashCode is the plain sum of the two field hashes.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.EnumValues;
import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.MapValueConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;

@Shape
@Wrapper
@XmlName(value = "Reason")
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
public class Reason implements Comparable<Reason> {

    /**
     * Held as a plain String. The allowed values are declared on the getter, and the setter stores
     * whatever it receives.
     */
    private String reasonType;
    /**
     * String keys to string values; may be null.
     */
    private Map<String, String> reasonMetadata;

    /**
     * @return the reasonType
     */
    @EnumValues(value = { "S2DMPush", "S2DMPoll", "Bootstrap", "AntiEntropy", "ClientInitiated" })
    public String getReasonType() {
        return reasonType;
    }

    /**
     * @param reasonType the reasonType to set
     */
    public void setReasonType(String reasonType) {
        this.reasonType = reasonType;
    }

    /**
     * @return the reasonMetadata
     */
    @MapKeyConstraint(@NestedConstraints)
    @MapValueConstraint(@NestedConstraints)
    public Map<String, String> getReasonMetadata() {
        return reasonMetadata;
    }

    /**
     * @param reasonMetadata the reasonMetadata to set
     */
    public void setReasonMetadata(Map<String, String> reasonMetadata) {
        this.reasonMetadata = reasonMetadata;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // No prime and no superclass term: the result is 1 plus each field hash, so a type hash of
        // 7 with null metadata gives 8.
        int result = 1;
        result = result + (this.getReasonType() == null ? 0 : this.getReasonType().hashCode());
        result = result
                + (this.getReasonMetadata() == null ? 0 : this.getReasonMetadata().hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // With standard maps, distinct Reasons are equal when the type strings match and the
        // metadata maps hold the same entries.
        return (obj instanceof Reason) && (compareTo(((Reason) obj)) == 0);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Reason that) {
        // A null argument returns -1, so null orders after this one.
        if (that == null) {
            return -1;
        }
        if (that == this) {
            return 0;
        }
        String o0 = this.getReasonType();
        String o1 = that.getReasonType();
        // String is Comparable, so differing non-null types order lexicographically by
        // String.compareTo, e.g. "Bootstrap" before "S2DMPoll". A null type orders first.
        if (o0 != o1) {
            if (o0 == null) {
                return -1;
            } else if (o1 == null) {
                return 1;
            } else if (o0 instanceof Comparable<?>) {
                int res = ((Comparable<String>) o0).compareTo(o1);
                if (res != 0) {
                    return res;
                }
            } else if (!o0.equals(o1)) {
                int hc0 = o0.hashCode();
                int hc1 = o1.hashCode();
                if (hc0 < hc1) {
                    return -1;
                } else if (hc0 > hc1) {
                    return 1;
                }
            }
        }
        Map<String, String> m0 = this.getReasonMetadata();
        Map<String, String> m1 = that.getReasonMetadata();
        // Metadata is consulted only when the types tie. Unequal standard maps order by hash code,
        // and equal hash codes count as a tie.
        if (m0 != m1) {
            if (m0 == null) {
                return -1;
            } else if (m1 == null) {
                return 1;
            } else if (m0 instanceof Comparable<?>) {
                int res = ((Comparable<Map<String, String>>) m0).compareTo(m1);
                if (res != 0) {
                    return res;
                }
            } else if (!m0.equals(m1)) {
                int hc0 = m0.hashCode();
                int hc1 = m1.hashCode();
                if (hc0 < hc1) {
                    return -1;
                } else if (hc0 > hc1) {
                    return 1;
                }
            }
        }
        // Reason has no superclass comparison to defer to, so a tie on both fields yields 0.
        return 0;
    }
}
