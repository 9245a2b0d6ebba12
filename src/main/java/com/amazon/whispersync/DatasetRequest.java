/*
 * Abstract request type adding a dataset identifier to CustomerRequest, so concrete dataset
 * requests inherit identifier-aware equality, hashing and ordering. compareTo checks the
 * identifier first and hands ties to the parent ordering; equals is compareTo returning zero.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName("DatasetRequest")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public abstract class DatasetRequest extends CustomerRequest {
    private String datasetIdentifier;

    @Required
    public String getDatasetIdentifier() {
        return datasetIdentifier;
    }

    public void setDatasetIdentifier(String datasetIdentifier) {
        this.datasetIdentifier = datasetIdentifier;
    }

    @Override
    public int hashCode() {
        // A null identifier contributes 0, giving 1*31 plus the parent hash; DeleteDatasetRequest
        // builds its own hash on this value.
        int hashCode = 1;
        hashCode += (getDatasetIdentifier() == null ? 0 : getDatasetIdentifier().hashCode());
        return hashCode*31 + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DatasetRequest)) {
            return false;
        }
        return compareTo((DatasetRequest)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(HttpRequest o) {
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }
        if (!(o instanceof DatasetRequest)) {
            return 1;
        }
        DatasetRequest that = (DatasetRequest)o;

        String value = getDatasetIdentifier();
        String thatValue = that.getDatasetIdentifier();
        // Identifiers are strings, so the Comparable branch runs and they are ordered
        // lexicographically; a null identifier sorts before a set one, and only identifiers that
        // compare as 0 reach the parent's compareTo.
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

        return super.compareTo(o);
    }
}
