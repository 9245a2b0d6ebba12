/*
 * Request to create a dataset, carrying a required name and an optional namespace and subscription
 * on top of the state inherited from CustomerRequest and HttpRequest. Comparison runs from
 * subclass to base: compareTo checks name, then namespace, then subscription, and only if all tie
 * hands the same argument to CustomerRequest.compareTo, which passes it on to HttpRequest. equals
 * is defined as compareTo returning 0, so inherited properties take part in equality, and hashCode
 * likewise mixes in the superclass hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@XmlName("CreateDatasetRequest")
public class CreateDatasetRequest extends CustomerRequest {

    // Required Properties
    private String name;

    // Optional Properties
    private String namespace;
    private Subscription subscription;

    // Constructors
    public CreateDatasetRequest() {
    }

    // Getters and Setters
    /**
     * @return the name
     */
    @Required
    public String getName() {
        return this.name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        // Stored as given; null is accepted and sorts before any non-null name.
        this.name = name;
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return this.namespace;
    }

    /**
     * @param namespace
     *            the namespace to set
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * @return the subscription
     */
    public Subscription getSubscription() {
        return this.subscription;
    }

    /**
     * @param subscription
     *            the subscription to set
     */
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        hashCode = hashCode + (getName() == null ? 0 : getName().hashCode());
        hashCode = hashCode + (getNamespace() == null ? 0 : getNamespace().hashCode());
        hashCode = hashCode + (getSubscription() == null ? 0 : getSubscription().hashCode());
        // Own fields are summed first, then the total is multiplied by 31 before the superclass
        // hash is added. For example, an own sum of 2 and a super hash of 10 give 2*31+10 = 72;
        // int overflow wraps silently.
        hashCode = hashCode * prime + super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // Only another CreateDatasetRequest can be equal; null and other request types give
            // false.
            if (o instanceof CreateDatasetRequest) {
                return compareTo((CreateDatasetRequest) o) == 0;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo(HttpRequest first) {
        if (first == null) {
            return -1;
        }
        if (first == this) {
            return 0;
        } else {
            // Any HttpRequest of another type makes this request compare greater (1), so mixed
            // request types never tie here.
            if (!(first instanceof CreateDatasetRequest)) {
                return 1;
            }
            CreateDatasetRequest t = (CreateDatasetRequest) first;

            // Compares property: Name
            String o1 = getName();
            String o2 = t.getName();
            // Identity or both-null counts as a tie; otherwise a null name sorts first and
            // non-null names use String ordering.
            if (o1 != o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 instanceof Comparable) {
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

            // Compares property: Namespace
            String o3 = getNamespace();
            String o4 = t.getNamespace();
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

            // Compares property: Subscription
            Subscription o5 = getSubscription();
            Subscription o6 = t.getSubscription();
            if (o5 != o6) {
                if (o5 == null) {
                    return -1;
                }
                if (o6 == null) {
                    return 1;
                }
                // A Subscription that implements Comparable decides by its own compareTo.
                // Otherwise, unequal subscriptions are ordered by hash code, with equal hash codes
                // leaving this field tied.
                if (o5 instanceof Comparable) {
                    int result = ((Comparable<Subscription>) o5).compareTo(o6);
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

            // All own fields tie, so the inherited comparison decides; CustomerRequest repeats the
            // null, identity and type checks before delegating to HttpRequest.
            return super.compareTo(first);
        }
    }
}
