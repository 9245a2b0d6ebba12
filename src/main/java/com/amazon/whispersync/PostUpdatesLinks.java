/*
 * Carries three optional link strings, directory, records and dataset, as a concrete shape mapped
 * to an XML name and namespace. Instances are compared field by field in that order, with null
 * before any string, and the first unequal field decides the result. equals reuses that comparison
 * and hashCode adds the field hashes, so instances holding the same three values are equal and
 * hash alike. The setters store values as given, with no checking.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("PostUpdatesLinks")
public class PostUpdatesLinks implements Comparable<PostUpdatesLinks> {

    // Optional Properties
    private String directory;
    private String records;
    /**
     * All three fields may be null; in ordering, null is the smallest value.
     */
    private String dataset;

    // Constructors
    public PostUpdatesLinks() {
    }

    // Getters and Setters
    /**
     * @return the directory
     */
    public String getDirectory() {
        return this.directory;
    }

    /**
     * @param directory
     *            the directory to set
     */
    public void setDirectory(String directory) {
        this.directory = directory;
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
     * @return the dataset
     */
    public String getDataset() {
        return this.dataset;
    }

    /**
     * @param dataset
     *            the dataset to set
     */
    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // The sum starts from 1 and adds each non-null field's hash, while a null field adds 0;
        // directory "a" with the other two null yields 98.
        hashCode = hashCode + (getDirectory() == null ? 0 : getDirectory().hashCode());
        hashCode = hashCode + (getRecords() == null ? 0 : getRecords().hashCode());
        hashCode = hashCode + (getDataset() == null ? 0 : getDataset().hashCode());
        // Addition ignores which field holds a value, so two objects with values swapped between
        // fields share a hash while equals still tells them apart.
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof PostUpdatesLinks) {
                // Equality is a zero comparison, so it agrees with compareTo for every non-null
                // argument.
                return compareTo((PostUpdatesLinks) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(PostUpdatesLinks t) {
        if (t == null) {
            // A null argument sorts after this instance instead of raising an exception.
            return -1;
        }
        if (t == this) {
            return 0;
        } else {

            // Compares property: Directory
            String o1 = getDirectory();
            String o2 = t.getDirectory();
            // The same reference, or both null, skips straight to the records field.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
                    // A non-zero lexicographic result ends the comparison, so records and dataset
                    // matter only when the directories match.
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
            // Records is the second key and is reached only when directory compared equal.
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

            // Compares property: Dataset
            String o5 = getDataset();
            String o6 = t.getDataset();
            // Dataset is the last key; e.g. with equal directory and records, a null dataset here
            // against "x" there returns -1 from the null check below.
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

            // All three fields tie, so equals reports true.
            return 0;
        }
    }
}
