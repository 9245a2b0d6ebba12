/*
 * Request shape for posting record updates on top of DatasetRequest. It holds a
 * DirectoryRequestLinks value and a map from string keys to Record values, and the getter marks
 * the map as required. compareTo orders by links, then by the updates map, then by the superclass
 * fields, and equals uses that same path. hashCode sums the two field hashes before mixing in the
 * superclass hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;

@Shape
@Wrapper
@XmlName(value = "PostUpdatesRequest")
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
public class PostUpdatesRequest extends DatasetRequest {

    /**
     * Optional; a null value is handled in hashCode and compareTo.
     */
    private DirectoryRequestLinks links;
    /**
     * One Record per string key. The getter, not the field, carries the required and
     * key-constraint annotations.
     */
    private Map<String, Record> updates;

    /**
     * @return the links
     */
    public DirectoryRequestLinks getLinks() {
        return links;
    }

    /**
     * @param links the links to set
     */
    public void setLinks(DirectoryRequestLinks links) {
        this.links = links;
    }

    /**
     * @return the updates
     */
    @MapKeyConstraint(@NestedConstraints)
    @Required
    public Map<String, Record> getUpdates() {
        // Returns the stored map itself, so changes a caller makes to it show up in this request.
        return updates;
    }

    /**
     * @param updates the updates to set
     */
    public void setUpdates(Map<String, Record> updates) {
        // No check is made here; a null map is stored as given.
        this.updates = updates;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Field hashes are summed with no multiplier between fields. A links hash of 3 and an
        // updates hash of 4 give 1 + 3 + 4 = 8, then 31 * 8 plus the superclass hash. Swapping the
        // two field hashes gives the same result.
        result = result + (this.getLinks() == null ? 0 : this.getLinks().hashCode());
        result = result + (this.getUpdates() == null ? 0 : this.getUpdates().hashCode());
        result = prime * result + super.hashCode();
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
        return (obj instanceof PostUpdatesRequest) && (compareTo(((PostUpdatesRequest) obj)) == 0);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpRequest arg0) {
        if (arg0 == null) {
            return -1;
        }
        if (arg0 == this) {
            return 0;
        }
        if (!(arg0 instanceof PostUpdatesRequest)) {
            return 1;
        }
        PostUpdatesRequest that = (PostUpdatesRequest) arg0;
        DirectoryRequestLinks o0 = this.getLinks();
        DirectoryRequestLinks o1 = that.getLinks();
        // Links are compared first, so a difference there decides the order before the updates map
        // is examined.
        if (o0 != o1) {
            if (o0 == null) {
                return -1;
            } else if (o1 == null) {
                return 1;
            } else if (o0 instanceof Comparable<?>) {
                int res = ((Comparable<DirectoryRequestLinks>) o0).compareTo(o1);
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
        Map<String, Record> m0 = this.getUpdates();
        Map<String, Record> m1 = that.getUpdates();
        // Standard Map classes such as HashMap do not implement Comparable, so unequal maps
        // usually reach the equals/hashCode branch and order by hash code. Equal hash codes leave
        // them tied and move on.
        if (m0 != m1) {
            if (m0 == null) {
                return -1;
            } else if (m1 == null) {
                return 1;
            } else if (m0 instanceof Comparable<?>) {
                int res = ((Comparable<Map<String, Record>>) m0).compareTo(m1);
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
        // Both fields tie, so the DatasetRequest level decides.
        return super.compareTo(arg0);
    }
}
