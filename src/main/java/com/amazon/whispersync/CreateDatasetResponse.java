/*
 * Response type carrying an optional Dataset, CreateDatasetLinks and Subscription on top of the
 * HttpResponse parent. Equality is compareTo returning zero, and compareTo walks the fields in a
 * fixed order, subscription, then links, then dataset, returning at the first difference before
 * deferring to the parent. hashCode folds the same three fields plus the parent hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName("CreateDatasetResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class CreateDatasetResponse extends HttpResponse {
    private Dataset dataset;

    private CreateDatasetLinks links;

    private Subscription subscription;

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public CreateDatasetLinks getLinks() {
        return links;
    }

    public void setLinks(CreateDatasetLinks links) {
        this.links = links;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // The three field hashes are summed onto 1, so the order of these lines does not affect
        // the result; with all fields null and a parent hash of h the result is 1*31 + h.
        hashCode += getSubscription() == null ? 0 : getSubscription().hashCode();
        hashCode += getLinks() == null ? 0 : getLinks().hashCode();
        hashCode += getDataset() == null ? 0 : getDataset().hashCode();
        return hashCode*31 + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CreateDatasetResponse)) {
            return false;
        }
        return compareTo((CreateDatasetResponse)o) == 0;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(HttpResponse o) {
        // A null argument gives -1, and this instance sorts after any HttpResponse of another type
        // because that case returns 1.
        if (o == null) {
            return -1;
        }
        if (o == this) {
            return 0;
        }
        if (!(o instanceof CreateDatasetResponse)) {
            return 1;
        }
        CreateDatasetResponse that = (CreateDatasetResponse)o;

        // Subscription is compared first even though it is declared last; changing this order
        // changes how responses sort, though not whether two compare as zero.
        Subscription value = getSubscription();
        Subscription thatValue = that.getSubscription();
        if (value != thatValue) {
            if (value == null) {
                return -1;
            }
            if (thatValue == null) {
                return 1;
            }

            // Whether Subscription takes the Comparable branch depends on its runtime type; if
            // not, unequal values are ordered by hash code and a hash tie lets the comparison
            // continue to links.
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

        CreateDatasetLinks value2 = getLinks();
        CreateDatasetLinks thatValue2 = that.getLinks();
        if (value2 != thatValue2) {
            if (value2 == null) {
                return -1;
            }
            if (thatValue2 == null) {
                return 1;
            }

            // CreateDatasetLinks implements Comparable, so for non-null links this branch runs and
            // the directory comparison decides the step.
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

        Dataset value3 = getDataset();
        Dataset thatValue3 = that.getDataset();
        if (value3 != thatValue3) {
            if (value3 == null) {
                return -1;
            }
            if (thatValue3 == null) {
                return 1;
            }

            // Dataset also implements Comparable, so its full field-by-field ordering decides this
            // step.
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

        // Only when all three fields tie does the parent's ordering decide the result.
        return super.compareTo(o);
    }
}
