/*
 * Holds four optional link strings for a dataset: self, records, subscriptions and updates. equals
 * delegates to compareTo, which compares those fields in that order and stops at the first
 * difference, treating two nulls as a tie and a single null as lower. hashCode is 1 plus each
 * field's hash, with null adding 0, so equal objects hash alike.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("DatasetLinks")
public class DatasetLinks implements Comparable<DatasetLinks> {

    // Optional Properties
    private String self;
    /**
     * Every field is optional, so any mix of nulls is a valid state that both hashCode and
     * compareTo accept.
     */
    private String records;
    private String subscriptions;
    private String updates;

    // Constructors
    public DatasetLinks() {
    }

    // Getters and Setters
    /**
     * @return the self
     */
    public String getSelf() {
        return this.self;
    }

    /**
     * @param self
     *            the self to set
     */
    public void setSelf(String self) {
        // Stored without checks; passing null clears the link.
        this.self = self;
    }

    /**
     * @return the records
     */
    public String getRecords() {
        return this.records;
    }

    /**
     * @param records
     *            the records to set
     */
    public void setRecords(String records) {
        this.records = records;
    }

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

    /**
     * @return the updates
     */
    public String getUpdates() {
        return this.updates;
    }

    /**
     * @param updates
     *            the updates to set
     */
    public void setUpdates(String updates) {
        this.updates = updates;
    }

    @Override
    public int hashCode() {
        // Because the field hashes are simply added, moving a value from one field to another
        // keeps the hash. Self "a" with records null and self null with records "a" both hash to 1
        // plus the hash of "a", yet they compare unequal.
        int hashCode = 1;
        hashCode = hashCode + (getSelf() == null ? 0 : getSelf().hashCode());
        hashCode = hashCode + (getRecords() == null ? 0 : getRecords().hashCode());
        hashCode = hashCode + (getSubscriptions() == null ? 0 : getSubscriptions().hashCode());
        hashCode = hashCode + (getUpdates() == null ? 0 : getUpdates().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // Null and non-DatasetLinks arguments fail instanceof and give false; otherwise
            // equality means compareTo returns 0.
            if (o instanceof DatasetLinks) {
                return compareTo((DatasetLinks) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(DatasetLinks t) {
        // A null argument puts this object first (-1) instead of throwing.
        if (t == null) {
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: Self
            String o1 = getSelf();
            String o2 = t.getSelf();
            // Identical references, including both null, tie; otherwise a null self on this side
            // returns -1 and on the other side returns 1.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    // Lexicographic String order, e.g. "a" against "b" returns a negative value;
                    // zero moves on to records.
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

            // Compares property: Records
            String o3 = getRecords();
            String o4 = t.getRecords();
            // Records is consulted only when self ties, and follows the same null-first rule.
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

            // Compares property: Subscriptions
            String o5 = getSubscriptions();
            String o6 = t.getSubscriptions();
            // Subscriptions decides only when self and records tie.
            if (o5 != o6) {
                if (o5 == null) {
                    return -1;
                }
                if (o6 == null) {
                    return 1;
                }
                if (o5 instanceof Comparable) {
                    int result = ((Comparable<String>) o5).compareTo(o6);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o5.equals(o6)) {
                    int hc1 = o5.hashCode();
                    int hc2 = o6.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // Compares property: Updates
            String o7 = getUpdates();
            String o8 = t.getUpdates();
            // Updates is the last tie-breaker.
            if (o7 != o8) {
                if (o7 == null) {
                    return -1;
                }
                if (o8 == null) {
                    return 1;
                }
                if (o7 instanceof Comparable) {
                    int result = ((Comparable<String>) o7).compareTo(o8);
                    if (result != 0) {
                        return result;
                    }
                } else if (!o7.equals(o8)) {
                    int hc1 = o7.hashCode();
                    int hc2 = o8.hashCode();
                    if (hc1 < hc2) {
                        return -1;
                    } else if (hc1 > hc2) {
                        return 1;
                    }
                }
            }

            // All four links tie, so the objects are equal.
            return 0;
        }
    }
}
