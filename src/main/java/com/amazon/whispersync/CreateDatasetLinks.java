/*
 * Value object holding one optional directory string, with equality, hashing and ordering all
 * driven by that single field; it orders itself directly rather than through a parent, and
 * CreateDatasetResponse uses its compareTo when comparing links.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName("CreateDatasetLinks")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class CreateDatasetLinks implements Comparable<CreateDatasetLinks> {
    private String directory;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // Hash is 1 plus the directory's hash, or just 1 when the directory is null; int addition
        // wraps on overflow.
        hashCode += (getDirectory() == null ? 0 : getDirectory().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CreateDatasetLinks)) {
            return false;
        }
        return compareTo((CreateDatasetLinks)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(CreateDatasetLinks o) {
        // A null argument returns -1, so a non-null instance is placed before null.
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }

        String value = getDirectory();
        String thatValue = o.getDirectory();
        // Reference equality covers the both-null and shared-instance cases; otherwise a null
        // directory sorts first and two strings compare lexicographically, e.g. "a" against "c"
        // gives String.compareTo's -2, returned unchanged.
        if (value != thatValue) {
            if (value == null) {
                return -1;
            }
            if (thatValue == null) {
                return 1;
            }

            if (value instanceof Comparable) {
                Comparable left = (Comparable)value;
                int comp = left.compareTo(thatValue);
                if (comp != 0) {
                    return comp;
                }
            } else {
                if (value.equals(thatValue) == false) {
                    int thisCode = value.hashCode();
                    int thatCode = thatValue.hashCode();
                    if (thisCode < thatCode) {
                        return -1;
                    } else if (thisCode > thatCode) {
                        return 1;
                    }
                }
            }
        }

        return 0;
    }
}
