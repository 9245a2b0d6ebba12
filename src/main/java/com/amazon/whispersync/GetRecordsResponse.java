/*
 * Holds records keyed by string plus a links object, layered on the HttpResponse headers.
 * compareTo checks links first, then records, then defers to HttpResponse.compareTo, and equals is
 * compareTo == 0. hashCode sums the links and records hashes, multiplies by 31 and adds the
 * inherited hash. Both fields may be null, and null sorts before non-null at each step.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;

/**
 * Response of a GetRecords call, holding the records by key and links.
 */
@Shape
@Wrapper
@XmlName("GetRecordsResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class GetRecordsResponse extends HttpResponse {

    private BackwardCompatibleGetRecordsLinks links;

    /**
     * Stored by reference from setRecords, so changes made through the caller's map show through
     * getRecords.
     */
    private Map<String, Record> records;

    public BackwardCompatibleGetRecordsLinks getLinks() {
        return links;
    }

    public void setLinks(BackwardCompatibleGetRecordsLinks links) {
        this.links = links;
    }

    @MapKeyConstraint(
        @NestedConstraints
    )
    public Map<String, Record> getRecords() {
        return records;
    }

    public void setRecords(Map<String, Record> records) {
        this.records = records;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        hashCode += (getLinks() == null) ? 0 : getLinks().hashCode();
        // Map.hashCode is the sum of its entry hashes, so unlike a List hash it does not depend on
        // iteration order.
        hashCode += (getRecords() == null) ? 0 : getRecords().hashCode();

        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetRecordsResponse)) {
            return false;
        }

        return compareTo((GetRecordsResponse) o) == 0;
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

        // Other response types sort after this one.
        if (!(o instanceof GetRecordsResponse)) {
            return 1;
        }

        GetRecordsResponse t = (GetRecordsResponse) o;
        int cmp;

        BackwardCompatibleGetRecordsLinks links1 = this.getLinks();
        BackwardCompatibleGetRecordsLinks links2 = t.getLinks();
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

        // Reached only when the links tie.
        Map<String, Record> records1 = this.getRecords();
        Map<String, Record> records2 = t.getRecords();
        if (records1 != records2) {
            if (records1 == null) {
                return -1;
            }
            if (records2 == null) {
                return 1;
            }
            if (records1 instanceof Comparable) {
                // A Map such as HashMap is not Comparable and takes the equals branch instead.
                // Maps with the same entries fall through to the headers, and differing maps are
                // ordered by hash code.
                Comparable c1 = (Comparable) records1;
                cmp = c1.compareTo(records2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!records1.equals(records2)) {
                int hc1 = records1.hashCode();
                int hc2 = records2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // Links and records both tie, so the headers decide.
        return super.compareTo(o);
    }
}
