/*
 * Extends the pagination links with one optional subscriptions link string. compareTo takes any
 * PaginationLinks: a non-GetDirectoryLinks argument makes this compare greater (returns 1).
 * Otherwise subscriptions are compared first, and a tie defers to PaginationLinks.compareTo for
 * the inherited links. equals is compareTo returning 0, and hashCode combines the subscriptions
 * hash with the superclass hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("GetDirectoryLinks")
public class GetDirectoryLinks extends PaginationLinks {

    // Optional Properties
    private String subscriptions;

    // Constructors
    public GetDirectoryLinks() {
    }

    // Getters and Setters
    /**
     * @return the subscriptions
     */
    public String getSubscriptions() {
        return this.subscriptions;
    }

    /**
     * @param subscriptions
     *            the subscriptions to set
     */
    public void setSubscriptions(String subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        hashCode = hashCode + (getSubscriptions() == null ? 0 : getSubscriptions().hashCode());
        // With prime 31 the result is (1 + subscriptions hash) * 31 + super.hashCode(), so a null
        // subscriptions link gives 31 + super.hashCode(); overflow wraps.
        hashCode = hashCode * prime + super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof GetDirectoryLinks) {
                return compareTo((GetDirectoryLinks) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(PaginationLinks first) {
        if (first == null) {
            return -1;
        }
        if (first == this) {
            return 0;
        } else {
            if (!(first instanceof GetDirectoryLinks)) {
                // Another PaginationLinks subtype, such as GetRecordsLinks, makes this compare
                // greater, so the two kinds never tie.
                return 1;
            }
            GetDirectoryLinks t = (GetDirectoryLinks) first;

            // Compares property: Subscriptions
            String o1 = getSubscriptions();
            String o2 = t.getSubscriptions();
            // Both null or the same instance ties; a single null sorts first.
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

            // Subscriptions tie, so the inherited pagination fields decide.
            return super.compareTo(first);
        }
    }
}
