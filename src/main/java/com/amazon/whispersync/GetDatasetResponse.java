/*
 * Holds one Dataset returned by a dataset fetch, on top of the HttpResponse headers. equals is
 * defined as compareTo == 0. compareTo orders by dataset first and defers ties to
 * HttpResponse.compareTo, and hashCode mixes the dataset hash with the inherited one.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Response of a GetDataset call, holding the dataset.
 */
@Shape
@Wrapper
@XmlName("GetDatasetResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class GetDatasetResponse extends HttpResponse {

    /**
     * May be null; a null dataset sorts before a non-null one.
     */
    private Dataset dataset;

    public Dataset getDataset() {
        return dataset;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // Example: a dataset hashing to 10 gives (1 + 10) * 31 + super.hashCode() = 341 +
        // super.hashCode().
        hashCode += (getDataset() == null) ? 0 : getDataset().hashCode();

        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetDatasetResponse)) {
            return false;
        }

        return compareTo((GetDatasetResponse) o) == 0;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int compareTo(HttpResponse o) {
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // Any other response type sorts after this one.
        if (!(o instanceof GetDatasetResponse)) {
            return 1;
        }

        GetDatasetResponse t = (GetDatasetResponse) o;
        int cmp;

        Dataset dataset1 = this.getDataset();
        Dataset dataset2 = t.getDataset();
        if (dataset1 != dataset2) {
            if (dataset1 == null) {
                return -1;
            }
            if (dataset2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (dataset1 instanceof Comparable) {
                Comparable c1 = (Comparable) dataset1;
                cmp = c1.compareTo(dataset2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!dataset1.equals(dataset2)) {
                int hc1 = dataset1.hashCode();
                int hc2 = dataset2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // The datasets tie, so the header comparison decides.
        return super.compareTo(o);
    }
}
