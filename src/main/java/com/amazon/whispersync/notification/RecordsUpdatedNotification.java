/*
 * Describes a notification that records in a dataset were updated. It adds the dataset, a map of
 * records keyed by string and a links object to the inherited Notification fields; the last two
 * are marked deprecated. hashCode, equals and compareTo handle these three fields first, in that
 * order for comparing, and then defer to Notification. A change to the field order or the
 * fallbacks here changes both sorting and equality for this subtype.
 */
package com.amazon.whispersync.notification;

import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;
import com.amazon.whispersync.BackwardCompatibleGetRecordsLinks;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.Record;

import java.util.Map;

/**
 * Notification of updated records
 */
@Shape
@Wrapper
@XmlName("RecordsUpdatedNotification")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync.notification/")
public class RecordsUpdatedNotification
    extends Notification {

    private Dataset dataset;
    private Map<String, Record> records;
    private BackwardCompatibleGetRecordsLinks links;

    /**
     * Returns the value for records.
     *
     * @return the current value of records.
     */
    @MapKeyConstraint(@NestedConstraints)@Deprecated
    public Map<String, Record> getRecords() {
        return records;
    }

    /**
     * Sets the records attribute value.
     *
     * @param records the value to set in records.
     */
    public void setRecords(Map<String, Record> records) {
        // The map is stored by reference. Later changes to it alter this notification's hash and
        // ordering.
        this.records = records;
    }

    /**
     * Returns the value for dataset.
     *
     * @return the current value of dataset.
     */
    @Required
    public Dataset getDataset() {
        return dataset;
    }

    /**
     * Sets the dataset attribute value.
     *
     * @param dataset the value to set in dataset.
     */
    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Returns the value for links.
     *
     * @return the current value of links.
     */
    @Deprecated
    public BackwardCompatibleGetRecordsLinks getLinks() {
        return links;
    }

    /**
     * Sets the links attribute value.
     *
     * @param links the value to set in links.
     */
    public void setLinks(BackwardCompatibleGetRecordsLinks links) {
        this.links = links;
    }

    @Override
    public int hashCode() {
        // The result is (1 + records hash + dataset hash + links hash) * 31 plus the base hash.
        // With every field here and in the base null, this is 32.
        int hashCode = 1;
        hashCode += (getRecords() == null) ? 0 : getRecords().hashCode();
        hashCode += (getDataset() == null) ? 0 : getDataset().hashCode();
        hashCode += (getLinks() == null) ? 0 : getLinks().hashCode();
        hashCode *= 31;
        hashCode += super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            // Only a RecordsUpdatedNotification can be equal, even if a notification of another
            // subtype carries the same inherited fields.
            result = o instanceof RecordsUpdatedNotification;
            if (result) {
                result = compareTo((RecordsUpdatedNotification) o) == 0;
            }
        }
        return result;
    }

    public int compareTo(Notification o) {
        int i = 0;
        if (o == null) {
            i = -1;
        } else {
            if (o != this) {
                // Any other Notification subtype returns 1, so this object sorts after it.
                if (!(o instanceof RecordsUpdatedNotification)) {
                    return 1;
                }
                RecordsUpdatedNotification t = ((RecordsUpdatedNotification) o);
                Object o1 = getRecords();
                Object o2 = t.getRecords();
                if (o1 != o2) {
                    if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else if (o1 instanceof Comparable<?>) {
                        i = ((Comparable) o1).compareTo(o2);
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        // A records map that does not implement Comparable is checked with
                        // Map.equals, which compares entries with the Record values' own equals.
                        // Only if the maps are unequal are their hash codes compared, and a hash
                        // tie passes the decision on to dataset.
                        if (!o1.equals(o2)) {
                            int hc1 = o1 .hashCode();
                            int hc2 = o2 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
                Object o3 = getDataset();
                Object o4 = t.getDataset();
                if (o3 != o4) {
                    if (o3 == null) {
                        return -1;
                    } else if (o4 == null) {
                        return 1;
                    } else if (o3 instanceof Comparable<?>) {
                        i = ((Comparable<Dataset> ) o3).compareTo(((Dataset) o4));
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        if (!o3.equals(o4)) {
                            int hc1 = o3 .hashCode();
                            int hc2 = o4 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
                Object o5 = getLinks();
                Object o6 = t.getLinks();
                if (o5 != o6) {
                    if (o5 == null) {
                        return -1;
                    } else if (o6 == null) {
                        return 1;
                    } else if (o5 instanceof Comparable<?>) {
                        // Links, like dataset above, use their own compareTo only when they
                        // implement Comparable at run time. Otherwise equals and then hash codes
                        // decide.
                        i = ((Comparable<BackwardCompatibleGetRecordsLinks> ) o5).compareTo(((BackwardCompatibleGetRecordsLinks) o6));
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        if (!o5.equals(o6)) {
                            int hc1 = o5 .hashCode();
                            int hc2 = o6 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
                // Reached once records, dataset and links all tie, and the base fields then
                // decide. When o is this, all checks are skipped and 0 is returned.
                i = super.compareTo(o);
            }
        }
        return i;
    }

}
