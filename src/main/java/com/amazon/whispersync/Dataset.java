/*
 * Value object describing a dataset: a name, namespace, identifier, owner, a deleted flag, a
 * DatasetLinks value and a map of records keyed by string. It implements its own ordering with no
 * parent class, and equals is defined as compareTo returning zero. compareTo checks the fields in
 * a fixed order, records, name, namespace, links, identifier, owner, then the deleted flag, and
 * stops at the first field that differs, while hashCode sums the same seven fields.
 * CreateDatasetResponse and DeleteDatasetResponse use this ordering when they compare their
 * dataset field.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;

@Shape
@Wrapper
@XmlName("Dataset")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class Dataset implements Comparable<Dataset> {
    private String name;

    private String namespace;

    /**
     * Null and an empty map are distinct states here, since a null map sorts before any non-null
     * one in compareTo.
     */
    private Map<String, Record> records;

    private DatasetLinks links;

    private String identifier;

    private String owner;

    /**
     * Primitive flag, so it defaults to false and has no null state; its accessor is named
     * isIsDeleted.
     */
    private boolean isDeleted;

    @MapKeyConstraint(@NestedConstraints)
    public Map<String, Record> getRecords() {
        return records;
    }

    public void setRecords(Map<String, Record> records) {
        this.records = records;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public DatasetLinks getLinks() {
        return links;
    }

    public void setLinks(DatasetLinks links) {
        this.links = links;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public int hashCode() {
        // Fields are summed onto 1 without a multiplier, so two datasets that swap, say, their
        // name and owner strings get the same hash; the deleted flag adds 1 when true. Example:
        // all fields null and not deleted gives 1, and the same with the flag set gives 2.
        int hashCode = 1;
        hashCode += getRecords() == null ? 0 : getRecords().hashCode();
        hashCode += getName() == null ? 0 : getName().hashCode();
        hashCode += getNamespace() == null ? 0 : getNamespace().hashCode();
        hashCode += getLinks() == null ? 0 : getLinks().hashCode();
        hashCode += getIdentifier() == null ? 0 : getIdentifier().hashCode();
        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += isIsDeleted() ? 1 : 0;
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Dataset)) {
            return false;
        }
        // Because equality comes from compareTo, two datasets are equal only when every step ties,
        // including the records map and the deleted flag; keep hashCode in step with any field
        // added to compareTo.
        return compareTo((Dataset)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(Dataset o) {
        // A null argument gives -1 and the same instance gives 0 before any field is read.
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }

        // Common JDK maps such as HashMap are not Comparable, so unequal maps are usually ordered
        // by their hash codes; maps that differ yet hash the same leave this step undecided and
        // the comparison moves on to the name.
        Map<String, Record> value = getRecords();
        Map<String, Record> thatValue = o.getRecords();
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

        // Name, namespace, identifier and owner are strings, so for them the Comparable branch
        // always runs and the else branch is never taken; ordering is lexicographic, e.g. name
        // "alpha" against "beta" returns -1.
        String value2 = getName();
        String thatValue2 = o.getName();
        if (value2 != thatValue2) {
            if (value2 == null) {
                return -1;
            }
            if (thatValue2 == null) {
                return 1;
            }

            if (value2 instanceof Comparable) {
                Comparable left2 = (Comparable)value2;
                int comp2 = left2.compareTo(thatValue2);
                if (comp2 != 0) {
                    return comp2;
                }
            } else {
                if (value2.equals(thatValue2) == false) {
                    int thisCode2 = value2.hashCode();
                    int thatCode2 = thatValue2.hashCode();
                    if (thisCode2 < thatCode2) {
                        return -1;
                    } else if (thisCode2 > thatCode2) {
                        return 1;
                    }
                }
            }
        }

        String value3 = getNamespace();
        String thatValue3 = o.getNamespace();
        if (value3 != thatValue3) {
            if (value3 == null) {
                return -1;
            }
            if (thatValue3 == null) {
                return 1;
            }

            if (value3 instanceof Comparable) {
                Comparable left3 = (Comparable)value3;
                int comp3 = left3.compareTo(thatValue3);
                if (comp3 != 0) {
                    return comp3;
                }
            } else {
                if (value3.equals(thatValue3) == false) {
                    int thisCode3 = value3.hashCode();
                    int thatCode3 = thatValue3.hashCode();
                    if (thisCode3 < thatCode3) {
                        return -1;
                    } else if (thisCode3 > thatCode3) {
                        return 1;
                    }
                }
            }
        }

        // Whether DatasetLinks takes the Comparable branch depends on its runtime type; otherwise
        // unequal links are ordered by hash code.
        DatasetLinks value4 = getLinks();
        DatasetLinks thatValue4 = o.getLinks();
        if (value4 != thatValue4) {
            if (value4 == null) {
                return -1;
            }
            if (thatValue4 == null) {
                return 1;
            }

            if (value4 instanceof Comparable) {
                Comparable left4 = (Comparable)value4;
                int comp4 = left4.compareTo(thatValue4);
                if (comp4 != 0) {
                    return comp4;
                }
            } else {
                if (value4.equals(thatValue4) == false) {
                    int thisCode4 = value4.hashCode();
                    int thatCode4 = thatValue4.hashCode();
                    if (thisCode4 < thatCode4) {
                        return -1;
                    } else if (thisCode4 > thatCode4) {
                        return 1;
                    }
                }
            }
        }

        // Identifier is compared only after records, name, namespace and links all tie, so two
        // datasets with different identifiers still sort by name first.
        String value5 = getIdentifier();
        String thatValue5 = o.getIdentifier();
        if (value5 != thatValue5) {
            if (value5 == null) {
                return -1;
            }
            if (thatValue5 == null) {
                return 1;
            }

            if (value5 instanceof Comparable) {
                Comparable left5 = (Comparable)value5;
                int comp5 = left5.compareTo(thatValue5);
                if (comp5 != 0) {
                    return comp5;
                }
            } else {
                if (value5.equals(thatValue5) == false) {
                    int thisCode5 = value5.hashCode();
                    int thatCode5 = thatValue5.hashCode();
                    if (thisCode5 < thatCode5) {
                        return -1;
                    } else if (thisCode5 > thatCode5) {
                        return 1;
                    }
                }
            }
        }

        String value6 = getOwner();
        String thatValue6 = o.getOwner();
        if (value6 != thatValue6) {
            if (value6 == null) {
                return -1;
            }
            if (thatValue6 == null) {
                return 1;
            }

            if (value6 instanceof Comparable) {
                Comparable left6 = (Comparable)value6;
                int comp6 = left6.compareTo(thatValue6);
                if (comp6 != 0) {
                    return comp6;
                }
            } else {
                if (value6.equals(thatValue6) == false) {
                    int thisCode6 = value6.hashCode();
                    int thatCode6 = thatValue6.hashCode();
                    if (thisCode6 < thatCode6) {
                        return -1;
                    } else if (thisCode6 > thatCode6) {
                        return 1;
                    }
                }
            }
        }

        // The deleted flag is the last key: a live dataset sorts before a deleted one, and equal
        // flags fall through to 0, meaning no step found a difference.
        if (!isIsDeleted() && o.isIsDeleted()) {
            return -1;
        } else {
            if (isIsDeleted() && !o.isIsDeleted()) {
                return 1;
            }
        }

        return 0;
    }
}
