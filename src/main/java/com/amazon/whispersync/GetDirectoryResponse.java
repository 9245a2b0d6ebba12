/*
 * Returns the datasets of a directory as a list, plus a links object, layered on the HttpResponse
 * headers. compareTo orders by datasets, then links, then defers to HttpResponse.compareTo for
 * headers. equals is compareTo == 0, and hashCode sums the two field hashes before mixing in the
 * inherited hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;

/**
 * Response of a GetDirectory call, holding the datasets and links.
 */
@Shape
@Wrapper
@XmlName("GetDirectoryResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class GetDirectoryResponse extends HttpResponse {

    /**
     * The setter stores the caller's list reference directly and the getter returns it, so later
     * changes to that list show through this object.
     */
    private List<Dataset> datasets;

    private BackwardCompatibleGetDirectoryLinks links;

    public List<Dataset> getDatasets() {
        return datasets;
    }

    public void setDatasets(List<Dataset> datasets) {
        this.datasets = datasets;
    }

    public BackwardCompatibleGetDirectoryLinks getLinks() {
        return links;
    }

    public void setLinks(BackwardCompatibleGetDirectoryLinks links) {
        this.links = links;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // List.hashCode depends on element order, so the same datasets in another order usually
        // give another hash.
        hashCode += (getDatasets() == null) ? 0 : getDatasets().hashCode();
        hashCode += (getLinks() == null) ? 0 : getLinks().hashCode();

        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetDirectoryResponse)) {
            return false;
        }

        return compareTo((GetDirectoryResponse) o) == 0;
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
        if (!(o instanceof GetDirectoryResponse)) {
            return 1;
        }

        GetDirectoryResponse t = (GetDirectoryResponse) o;
        int cmp;

        List<Dataset> datasets1 = this.getDatasets();
        List<Dataset> datasets2 = t.getDatasets();
        if (datasets1 != datasets2) {
            if (datasets1 == null) {
                return -1;
            }
            if (datasets2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (datasets1 instanceof Comparable) {
                // A List that is not Comparable, such as ArrayList, takes the equals branch
                // instead. Lists that are equal element by element fall through to links, and
                // unequal ones are ordered by hash code.
                Comparable c1 = (Comparable) datasets1;
                cmp = c1.compareTo(datasets2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!datasets1.equals(datasets2)) {
                int hc1 = datasets1.hashCode();
                int hc2 = datasets2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // Reached only when the datasets tie.
        BackwardCompatibleGetDirectoryLinks links1 = this.getLinks();
        BackwardCompatibleGetDirectoryLinks links2 = t.getLinks();
        if (links1 != links2) {
            if (links1 == null) {
                return -1;
            }
            if (links2 == null) {
                return 1;
            }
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

        // Datasets and links both tie, so the headers decide.
        return super.compareTo(o);
    }
}
