/*
 * Holds two optional link strings, next and future, as a shape bound to an XML name and namespace.
 * Equality, hashing and ordering all derive from those two values. equals delegates to compareTo,
 * which orders by next and then by future with null first. hashCode sums the value hashes, so
 * objects that compare equal also hash alike. The class is abstract, so only subclasses can be
 * created.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("PaginationLinks")
public abstract class PaginationLinks implements Comparable<PaginationLinks> {

    // Optional Properties
    private String next;
    /**
     * Both fields start as null, and null is a valid value for equality and ordering.
     */
    private String future;

    // Constructors
    public PaginationLinks() {
    }

    // Getters and Setters
    /**
     * @return the next
     */
    public String getNext() {
        return this.next;
    }

    /**
     * @param next
     *            the next to set
     */
    public void setNext(String next) {
        this.next = next;
    }

    /**
     * @return the future
     */
    public String getFuture() {
        return this.future;
    }

    /**
     * @param future
     *            the future to set
     */
    public void setFuture(String future) {
        this.future = future;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // The sum starts at 1 and a null value adds 0; e.g. next "a" (hash 97) with future null
        // gives 1 + 97 + 0 = 98. Int overflow just wraps.
        hashCode = hashCode + (getNext() == null ? 0 : getNext().hashCode());
        hashCode = hashCode + (getFuture() == null ? 0 : getFuture().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof PaginationLinks) {
                // Any object whose fields compare equal counts as equal here, even an instance of
                // a different subclass.
                return compareTo((PaginationLinks) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(PaginationLinks t) {
        if (t == null) {
            // A null argument orders after this object rather than throwing.
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: Next
            String o1 = getNext();
            String o2 = t.getNext();
            // The same reference, including both null, means this field ties and future decides.
            if (o1 != o2) {
                if (o1 == null) {
                    // A null value on this side sorts before any non-null value on the other side.
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    // Strings are ordered lexicographically; e.g. next "a" against "b" returns -1,
                    // and future is never read.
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

            // Compares property: Future
            String o3 = getFuture();
            String o4 = t.getFuture();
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

            // This is reached only when both fields tie, which is exactly what equals tests for.
            return 0;
        }
    }
}
