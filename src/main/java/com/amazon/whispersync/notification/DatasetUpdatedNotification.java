/*
 * Describes a notification that a dataset was created or deleted, adding the dataset and an action
 * string to the fields every Notification carries. hashCode, equals and compareTo each handle
 * these two fields first and then call the Notification versions for the inherited ones. So both
 * the base ordering and the base hash feed into this class's results.
 */
package com.amazon.whispersync.notification;

import com.amazon.coral.annotation.EnumValues;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;
import com.amazon.whispersync.Dataset;

/**
 * Notification of update to a dataset
 */
@Shape
@Wrapper
@XmlName("DatasetUpdatedNotification")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync.notification/")
public class DatasetUpdatedNotification
    extends Notification {

    private Dataset dataset;
    private String action;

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
     * Returns the value for action.
     *
     * @return the current value of action.
     */
    @EnumValues({
        "Created", 
        "Deleted", 
    })
    @Required
    public String getAction() {
        return action;
    }

    /**
     * Sets the action attribute value.
     *
     * @param action the value to set in action.
     */
    public void setAction(String action) {
        // Stored as given, with no check against the listed action values, so null or any other
        // string is accepted.
        this.action = action;
    }

    @Override
    public int hashCode() {
        // The result is (1 + dataset hash + action hash) * 31 plus the base hash. With every field
        // here and in the base null, this is 1 * 31 + 1 = 32.
        int hashCode = 1;
        hashCode += (getDataset() == null) ? 0 : getDataset().hashCode();
        hashCode += (getAction() == null) ? 0 : getAction().hashCode();
        hashCode *= 31;
        hashCode += super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            // Requires the other object to be this exact subtype. Another kind of Notification
            // with identical inherited fields is therefore not equal.
            result = o instanceof DatasetUpdatedNotification;
            if (result) {
                result = compareTo((DatasetUpdatedNotification) o) == 0;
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
                // A Notification of any other subtype returns 1 before any field is read, so this
                // object sorts after it.
                if (!(o instanceof DatasetUpdatedNotification)) {
                    return 1;
                }
                DatasetUpdatedNotification t = ((DatasetUpdatedNotification) o);
                Object o1 = getDataset();
                Object o2 = t.getDataset();
                if (o1 != o2) {
                    if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else if (o1 instanceof Comparable<?>) {
                        // A Dataset is compared with its own compareTo only when it implements
                        // Comparable at run time. Otherwise equals decides, then hash codes, and
                        // unequal datasets with equal hash codes tie here.
                        i = ((Comparable<Dataset> ) o1).compareTo(((Dataset) o2));
                        if (i != 0) {
                            return i;
                        }
                    } else {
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
                Object o3 = getAction();
                Object o4 = t.getAction();
                if (o3 != o4) {
                    if (o3 == null) {
                        return -1;
                    } else if (o4 == null) {
                        return 1;
                    } else if (o3 instanceof Comparable<?>) {
                        i = ((Comparable) o3).compareTo(o4);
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
                // Reached only when dataset and action both tie, and the inherited fields then
                // decide. When o is this, the whole block is skipped and i stays 0.
                i = super.compareTo(o);
            }
        }
        return i;
    }

}
