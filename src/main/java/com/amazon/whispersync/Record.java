/*
 * Holds one keyed entry of a namespace as a mutable bean, and the annotations map it to a named
 * XML shape. equals is defined through compareTo, which orders records by comparing fields in a
 * fixed order: type, key, serverSyncCount, value, isDeleted, then lastUpdatedTime. The first field
 * that differs decides the result. In every field a null sorts before a non-null value. hashCode
 * adds up the field hashes, so two records that compare equal also hash equally, because String
 * and Long compare as equal exactly when they are equal.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.EnumValues;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Represents an entry in a namespace.
 */
@Wrapper
@Shape
@XmlName("Record")
@XmlNamespace(value="http://internal.amazon.com/coral/com.amazon.whispersync/")
public class Record implements Comparable<Record> {

    /**
     * Per the EnumValues annotation on the getter, this is expected to hold "BLOB" or "TEXT", but
     * setType stores any string, including null.
     */
    private String type;
    /**
     * Specifies the type for <tt>value</tt>.
     */
    @EnumValues({"BLOB", "TEXT"})
    public String getType() {
        return this.type;
    }

    /**
     * Specifies the type for <tt>value</tt>.
     */
    public void setType(String type) {
        this.type = type;
    }

    private String key;
    /**
     * specifies the key (or attribute) of data inside <tt>namespaceName</tt>
     * to store an entry.
     */
    @Required()
    public String getKey() {
        return this.key;
    }

    /**
     * specifies the key (or attribute) of data inside <tt>namespaceName</tt>
     * to store an entry.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * A boxed Long, so it can be null when unset; compareTo places a null count before any number.
     */
    private Long serverSyncCount;
    /**
     * This is a server-supplied, version number for a given record.
     */
    public Long getServerSyncCount() {
        return this.serverSyncCount;
    }

    /**
     * This is a server-supplied, version number for a given record.
     */
    public void setServerSyncCount(Long serverSyncCount) {
        this.serverSyncCount = serverSyncCount;
    }

    private String value;
    /**
     * The type of <tt>value</tt> is specified by <tt>type</tt> field.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * The type of <tt>value</tt> is specified by <tt>type</tt> field.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A primitive, so it defaults to false and never needs a null check in hashCode or compareTo.
     */
    private boolean isDeleted;
    /**
     * indicates the state of a record.
     */
    @Required()
    public boolean isIsDeleted() {
        return this.isDeleted;
    }

    /**
     * indicates the state of a record.
     */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Kept as a String, so compareTo orders it lexically rather than as a time value.
     */
    private String lastUpdatedTime;
    /**
     * Last modification time of the record. 
     */
    public String getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    /**
     * Last modification time of the record. 
     */
    public void setLastUpdatedTime(String lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public int hashCode() {
       // Each field adds its hash to a running sum that starts at 1: a null adds 0 and a deleted
       // flag adds 1, so a record with every field null and not deleted hashes to 1, and the same
       // record marked deleted hashes to 2; the int sum wraps on overflow.
       int hashCode = 1;
       hashCode = hashCode + ((getType() == null) ? 0 : getType().hashCode());
       hashCode = hashCode + ((getKey() == null) ? 0 : getKey().hashCode());
       hashCode = hashCode
                + ((getServerSyncCount() == null) ? 0 : getServerSyncCount().hashCode());
       hashCode = hashCode + ((getValue() == null) ? 0 : getValue().hashCode());
       hashCode = hashCode + (isIsDeleted() ? 1 : 0);
       hashCode = hashCode
                + ((getLastUpdatedTime() == null) ? 0 : getLastUpdatedTime().hashCode());
       return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut; compareTo also returns 0 for the same reference.
        if (obj == this) {
            return true;
        }

        // Equality means every one of the six fields ties in compareTo; a null or non-Record
        // argument falls through to false.
        if (obj instanceof Record) {
            return (compareTo((Record) obj) == 0);
        }

        return false;
    }

    public int compareTo(Record that) {
        // A null argument gives -1, so this record is ordered before null instead of throwing.
        if (that == null) {
            return -1;
        }

        if (that == this) {
            return 0;
        }

        int result = 0;
        Object thisElem = this.getType();
        Object thatElem = that.getType();
        // The same reference, including both null, skips the field; otherwise a null on this side
        // gives -1 and a null on the other side gives 1.
        if (thisElem != thatElem) {
            if (thisElem == null) {
                return -1;
            }

            if (thatElem == null) {
                return 1;
            }

            // String and Long are both Comparable, so this branch always runs for these fields and
            // the hash fallback below is not reached; for example type "BLOB" against "TEXT" gives
            // 'B' minus 'T', 66 minus 84, which is -18.
            if (thisElem instanceof Comparable) {
                result = ((Comparable)thisElem).compareTo(thatElem);
                if (result != 0) {
                    return result;
                }
            } else if (!thisElem.equals(thatElem)) {
                int thisHash = thisElem.hashCode();
                int thatHash = thatElem.hashCode();
                if (thisHash < thatHash) {
                    return -1;
                }

                if (thisHash > thatHash) {
                    return 1;
                }
            }
        }

        // The key is only reached when the types tie.
        thisElem = this.getKey();
        thatElem = that.getKey();
        if (thisElem != thatElem) {
            if (thisElem == null) {
                return -1;
            }

            if (thatElem == null) {
                return 1;
            }

            if (thisElem instanceof Comparable) {
                result = ((Comparable)thisElem).compareTo(thatElem);
                if (result != 0) {
                    return result;
                }
            } else if (!thisElem.equals(thatElem)) {
                int thisHash = thisElem.hashCode();
                int thatHash = thatElem.hashCode();
                if (thisHash < thatHash) {
                    return -1;
                }

                if (thisHash > thatHash) {
                    return 1;
                }
            }
        }

        // Long compares numerically, so a sync count of 5 against 12 gives -1.
        thisElem = this.getServerSyncCount();
        thatElem = that.getServerSyncCount();
        if (thisElem != thatElem) {
            if (thisElem == null) {
                return -1;
            }

            if (thatElem == null) {
                return 1;
            }

            if (thisElem instanceof Comparable) {
                result = ((Comparable)thisElem).compareTo(thatElem);
                if (result != 0) {
                    return result;
                }
            } else if (!thisElem.equals(thatElem)) {
                int thisHash = thisElem.hashCode();
                int thatHash = thatElem.hashCode();
                if (thisHash < thatHash) {
                    return -1;
                }

                if (thisHash > thatHash) {
                    return 1;
                }
            }
        }

        thisElem = this.getValue();
        thatElem = that.getValue();
        if (thisElem != thatElem) {
            if (thisElem == null) {
                return -1;
            }

            if (thatElem == null) {
                return 1;
            }

            if (thisElem instanceof Comparable) {
                result = ((Comparable)thisElem).compareTo(thatElem);
                if (result != 0) {
                    return result;
                }
            } else if (!thisElem.equals(thatElem)) {
                int thisHash = thisElem.hashCode();
                int thatHash = thatElem.hashCode();
                if (thisHash < thatHash) {
                    return -1;
                }

                if (thisHash > thatHash) {
                    return 1;
                }
            }
        }

        // When the flags differ, a record that is not deleted sorts before a deleted one; equal
        // flags fall through.
        if (!this.isIsDeleted() && that.isIsDeleted()) {
            return -1;
        }

        if (this.isIsDeleted() && !that.isIsDeleted()) {
            return 1;
        }

        // Compared as strings, so "9" sorts after "10"; ordering matches time order only when both
        // strings share one fixed-width format.
        thisElem = this.getLastUpdatedTime();
        thatElem = that.getLastUpdatedTime();
        if (thisElem != thatElem) {
            if (thisElem == null) {
                return -1;
            }

            if (thatElem == null) {
                return 1;
            }

            if (thisElem instanceof Comparable) {
                result = ((Comparable)thisElem).compareTo(thatElem);
                if (result != 0) {
                    return result;
                }
            } else if (!thisElem.equals(thatElem)) {
                int thisHash = thisElem.hashCode();
                int thatHash = thatElem.hashCode();
                if (thisHash < thatHash) {
                    return -1;
                }

                if (thisHash > thatHash) {
                    return 1;
                }
            }
        }

        // All six fields tied.
        return 0;
    }

}
