/*
 * Response type wrapping a single Dataset on top of HttpResponse; equality is compareTo returning
 * zero, and compareTo orders first by the dataset, through Dataset's own field-by-field compareTo,
 * and then by the parent.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName("DeleteDatasetResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class DeleteDatasetResponse extends HttpResponse {
    private Dataset dataset;

    @Required
    public Dataset getDataset() {
        return dataset;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // A null dataset contributes 0, so the hash becomes 1*31 plus the parent hash; a non-null
        // dataset adds its summed field hash first.
        hashCode += (getDataset() == null ? 0 : getDataset().hashCode());
        return hashCode*31 + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeleteDatasetResponse)) {
            return false;
        }
        return compareTo((DeleteDatasetResponse)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(HttpResponse o) {
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }
        // Any other HttpResponse type gives 1, and a null argument gives -1.
        if (!(o instanceof DeleteDatasetResponse)) {
            return 1;
        }
        DeleteDatasetResponse that = (DeleteDatasetResponse)o;

        Dataset value = getDataset();
        Dataset thatValue = that.getDataset();
        if (value != thatValue) {
            if (value == null) {
                return -1;
            }
            if (thatValue == null) {
                return 1;
            }

            // Dataset implements Comparable, so for a non-null dataset this branch always runs and
            // the hash-code path below is not reached; the first field where the two datasets
            // differ decides the sign.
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

        // Only datasets that compare as 0, or are both null, reach the parent comparison.
        return super.compareTo(o);
    }
}
