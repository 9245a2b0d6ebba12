/*
 * Response shape for a post of updates, with four fields: conflicts keyed by string, a list of
 * acknowledgments under saved, a PostUpdatesLinks value, and a list of resolved records. compareTo
 * walks these fields in that order, each with the same null-first, Comparable-then-hash-code rule,
 * and then falls back to the HttpResponse comparison. equals is compareTo returning 0, and
 * hashCode sums the four field hashes before mixing in the superclass hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;
import java.util.Map;

@Shape
@Wrapper
@XmlName("PostUpdatesResponse")
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
public class PostUpdatesResponse extends HttpResponse {

    /**
     * String keys to Conflict entries; the getter carries a nested key constraint.
     */
    private Map<String, Conflict> conflicts;
    /**
     * Acknowledgments kept in list order. Lists compare element by element in order, so the same
     * entries in another order are unequal.
     */
    private List<Acknowledgment> saved;
    private PostUpdatesLinks links;
    /**
     * Records kept in list order; this field is the last one compareTo examines.
     */
    private List<Record> resolved;

    /**
     * @return the conflicts
     */
    @MapKeyConstraint(@NestedConstraints)
    public Map<String, Conflict> getConflicts() {
        // Getters here return the stored collections themselves, not copies.
        return conflicts;
    }

    /**
     * @param conflicts the conflicts to set
     */
    public void setConflicts(Map<String, Conflict> conflicts) {
        this.conflicts = conflicts;
    }

    /**
     * @return the saved
     */
    public List<Acknowledgment> getSaved() {
        return saved;
    }

    /**
     * @param saved the saved to set
     */
    public void setSaved(List<Acknowledgment> saved) {
        this.saved = saved;
    }

    /**
     * @return the links
     */
    public PostUpdatesLinks getLinks() {
        return links;
    }

    /**
     * @param links the links to set
     */
    public void setLinks(PostUpdatesLinks links) {
        this.links = links;
    }

    /**
     * @return the resolved
     */
    public List<Record> getResolved() {
        return resolved;
    }

    /**
     * @param resolved the resolved to set
     */
    public void setResolved(List<Record> resolved) {
        this.resolved = resolved;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field hash is added in, with null counting as 0. Hashes 2, 3, 0 (null links) and 4
        // give 1 + 2 + 3 + 0 + 4 = 10, then 31 * 10 + super.hashCode().
        result = result + (this.getConflicts() == null ? 0 : this.getConflicts().hashCode());
        result = result + (this.getSaved() == null ? 0 : this.getSaved().hashCode());
        result = result + (this.getLinks() == null ? 0 : this.getLinks().hashCode());
        result = result + (this.getResolved() == null ? 0 : this.getResolved().hashCode());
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
        // Equality runs the full compareTo path, including super.compareTo.
        return (obj instanceof PostUpdatesResponse) && (compareTo(((PostUpdatesResponse) obj)) == 0);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse arg0) {
        // A null argument gets -1 and a response of another type gets 1, both before any field is
        // read.
        if (arg0 == null) {
            return -1;
        }
        if (arg0 == this) {
            return 0;
        }
        if (!(arg0 instanceof PostUpdatesResponse)) {
            return 1;
        }
        PostUpdatesResponse that = (PostUpdatesResponse) arg0;
        Map<String, Conflict> m0 = this.getConflicts();
        Map<String, Conflict> m1 = that.getConflicts();
        // Conflicts decide first. A null map on this side orders before a non-null one, and a null
        // on the other side orders after.
        if (m0 != m1) {
            if (m0 == null) {
                return -1;
            } else if (m1 == null) {
                return 1;
            } else if (m0 instanceof Comparable<?>) {
                // This cast is taken only when the runtime map class implements Comparable;
                // otherwise the order comes from equals and then from hash code.
                int res = ((Comparable<Map<String, Conflict>>) m0).compareTo(m1);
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
        List<Acknowledgment> s0 = this.getSaved();
        List<Acknowledgment> s1 = that.getSaved();
        // Reached only when conflicts tie. If the lists are unequal by element-wise equals, the
        // smaller hash code orders first.
        if (s0 != s1) {
            if (s0 == null) {
                return -1;
            } else if (s1 == null) {
                return 1;
            } else if (s0 instanceof Comparable<?>) {
                int res = ((Comparable<List<Acknowledgment>>) s0).compareTo(s1);
                if (res != 0) {
                    return res;
                }
            } else if (!s0.equals(s1)) {
                int hc0 = s0.hashCode();
                int hc1 = s1.hashCode();
                if (hc0 < hc1) {
                    return -1;
                } else if (hc0 > hc1) {
                    return 1;
                }
            }
        }
        PostUpdatesLinks o0 = this.getLinks();
        PostUpdatesLinks o1 = that.getLinks();
        // Links are compared third, once conflicts and saved both tie.
        if (o0 != o1) {
            if (o0 == null) {
                return -1;
            } else if (o1 == null) {
                return 1;
            } else if (o0 instanceof Comparable<?>) {
                int res = ((Comparable<PostUpdatesLinks>) o0).compareTo(o1);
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
        List<Record> l0 = this.getResolved();
        List<Record> l1 = that.getResolved();
        // Resolved records are the last field checked; a tie here hands the result to the
        // superclass.
        if (l0 != l1) {
            if (l0 == null) {
                return -1;
            } else if (l1 == null) {
                return 1;
            } else if (l0 instanceof Comparable<?>) {
                int res = ((Comparable<List<Record>>) l0).compareTo(l1);
                if (res != 0) {
                    return res;
                }
            } else if (!l0.equals(l1)) {
                int hc0 = l0.hashCode();
                int hc1 = l1.hashCode();
                if (hc0 < hc1) {
                    return -1;
                } else if (hc0 > hc1) {
                    return 1;
                }
            }
        }
        // All four fields tie, so the HttpResponse level decides.
        return super.compareTo(arg0);
    }
}
