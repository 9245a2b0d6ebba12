/*
 * Holds the result of a directory delete as one links field on top of the headers kept by
 * HttpResponse. It defines equality, hashing and ordering over that field plus the inherited
 * headers. equals delegates to compareTo, so two responses are equal exactly when compareTo
 * returns 0. compareTo orders by links first and then defers to HttpResponse.compareTo, which
 * compares headers.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Response of a DeleteDirectory call.
 */
@Shape
@Wrapper
@XmlName("DeleteDirectoryResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class DeleteDirectoryResponse extends HttpResponse {

    /**
     * May be null; a null value adds 0 to the hash and sorts before any non-null links in
     * compareTo.
     */
    private DeleteDirectoryLinks links;

    public DeleteDirectoryLinks getLinks() {
        return links;
    }

    public void setLinks(DeleteDirectoryLinks links) {
        this.links = links;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // Example: with null links and null headers this sum is 1, and the result is 31 * 1 + 1 =
        // 32, since HttpResponse.hashCode gives 1 for null headers.
        hashCode += (getLinks() == null) ? 0 : getLinks().hashCode();

        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof DeleteDirectoryResponse)) {
            return false;
        }

        return compareTo((DeleteDirectoryResponse) o) == 0;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compareTo(HttpResponse o) {
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // Any other HttpResponse type sorts after this one, whatever its field values.
        if (!(o instanceof DeleteDirectoryResponse)) {
            return 1;
        }

        DeleteDirectoryResponse t = (DeleteDirectoryResponse) o;
        int cmp;

        DeleteDirectoryLinks links1 = this.getLinks();
        DeleteDirectoryLinks links2 = t.getLinks();
        // The reference check comes first, so identical or both-null links skip straight to the
        // header comparison.
        if (links1 != links2) {
            if (links1 == null) {
                return -1;
            }
            if (links2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (links1 instanceof Comparable) {
                Comparable c1 = (Comparable) links1;
                cmp = c1.compareTo(links2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!links1.equals(links2)) {
                int hc1 = links1.hashCode();
                int hc2 = links2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // Links tie, so the inherited header comparison decides the order.
        return super.compareTo(o);
    }
}
