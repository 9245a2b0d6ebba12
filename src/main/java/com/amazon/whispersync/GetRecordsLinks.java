/*
 * Extends the pagination links with a dataset link string marked required. Ordering and equality
 * compare the dataset first, with null before non-null, then defer to PaginationLinks.compareTo.
 * Any PaginationLinks of another type makes this compare greater (returns 1). hashCode is (1 +
 * dataset hash) * 31 plus the superclass hash.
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
@XmlName("GetRecordsLinks")
public class GetRecordsLinks extends PaginationLinks {

    // Required Properties
    private String dataset;

    // Constructors
    public GetRecordsLinks() {
    }

    // Getters and Setters
    /**
     * @return the dataset
     */
    @Required
    public String getDataset() {
        return this.dataset;
    }

    /**
     * @param dataset
     *            the dataset to set
     */
    public void setDataset(String dataset) {
        // No check enforces the required marking; a null dataset is stored and sorts before any
        // non-null one.
        this.dataset = dataset;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        hashCode = hashCode + (getDataset() == null ? 0 : getDataset().hashCode());
        hashCode = hashCode * prime + super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof GetRecordsLinks) {
                // Only GetRecordsLinks instances can be equal; a GetDirectoryLinks with matching
                // inherited links still returns false.
                return compareTo((GetRecordsLinks) o) == 0;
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
            if (!(first instanceof GetRecordsLinks)) {
                // A different PaginationLinks subtype makes this compare greater, so it never
                // ties.
                return 1;
            }
            GetRecordsLinks t = (GetRecordsLinks) first;

            // Compares property: Dataset
            String o1 = getDataset();
            String o2 = t.getDataset();
            // Both null or the same instance ties; otherwise lexicographic String order decides.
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

            // Dataset ties, so the inherited fields decide.
            return super.compareTo(first);
        }
    }
}
