/*
 * Wraps a single directory string and gives it value semantics, so instances can serve as map keys
 * or be sorted. equals is defined as compareTo returning 0, and hashCode is derived from the same
 * string. Ordering is by the directory string, with a null directory sorting first.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * A links object holding a directory.
 */
@Shape
@Wrapper
@XmlName("DirectoryRequestLinks")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class DirectoryRequestLinks implements Comparable<DirectoryRequestLinks> {

    private String directory;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public int hashCode() {
        // Example: a null directory hashes to 1, and a directory "a" hashes to 1 + 97 = 98.
        int hashCode = 1;

        hashCode += (getDirectory() == null) ? 0 : getDirectory().hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof DirectoryRequestLinks)) {
            return false;
        }

        return compareTo((DirectoryRequestLinks) o) == 0;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compareTo(DirectoryRequestLinks o) {
        // A null argument sorts this instance first (-1) rather than throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        int cmp;

        String directory1 = this.getDirectory();
        String directory2 = o.getDirectory();
        if (directory1 != directory2) {
            if (directory1 == null) {
                return -1;
            }
            if (directory2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (directory1 instanceof Comparable) {
                Comparable c1 = (Comparable) directory1;
                cmp = c1.compareTo(directory2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!directory1.equals(directory2)) {
                int hc1 = directory1.hashCode();
                int hc2 = directory2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // The directories are equal or both null, so the objects compare equal.
        return 0;
    }
}
