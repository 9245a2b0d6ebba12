/*
 * Request shape that adds one Subscription to the fields inherited from CustomerRequest. compareTo
 * orders by that subscription and passes ties to the superclass comparison. equals tests that
 * compareTo result for zero, and hashCode mixes the subscription hash with the superclass hash.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName(value = "PostDirectorySubscriptionRequest")
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
public class PostDirectorySubscriptionRequest extends CustomerRequest {

    /**
     * Optional; null is handled in both hashCode and compareTo.
     */
    private Subscription subscription;

    /**
     * @return the subscription
     */
    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * @param subscription the subscription to set
     */
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null subscription counts as 0. A subscription hash of 20 gives 1 + 20 = 21, and with a
        // superclass hash of 2 the result is 31 * 21 + 2 = 653.
        result = result
                + ((this.getSubscription() == null) ? 0 : this.getSubscription().hashCode());
        result = prime * result + super.hashCode();
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality runs through compareTo, so the CustomerRequest-level fields must match as well.
        return (obj instanceof PostDirectorySubscriptionRequest)
                && (compareTo(((PostDirectorySubscriptionRequest) obj)) == 0);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpRequest arg0) {
        // Returns -1 for a null argument and 1 for an HttpRequest of another type, both decided
        // before any field is read.
        if (arg0 == null) {
            return -1;
        }
        if (arg0 == this) {
            return 0;
        }
        if (!(arg0 instanceof PostDirectorySubscriptionRequest)) {
            return 1;
        }
        PostDirectorySubscriptionRequest that = (PostDirectorySubscriptionRequest) arg0;
        Subscription o0 = this.getSubscription();
        Subscription o1 = that.getSubscription();
        // Identical references, both null included, go straight to the superclass. Otherwise a
        // null subscription on this side orders first and one on the other side orders last.
        if (o0 != o1) {
            if (o0 == null) {
                return -1;
            } else if (o1 == null) {
                return 1;
            } else if (o0 instanceof Comparable<?>) {
                int res = ((Comparable<Subscription>) o0).compareTo(o1);
                if (res != 0) {
                    return res;
                }
            } else if (!o0.equals(o1)) {
                // If Subscription is not Comparable and the two are unequal, the lower hash code
                // orders first; equal hash codes are treated as a tie.
                int hc0 = o0.hashCode();
                int hc1 = o1.hashCode();
                if (hc0 < hc1) {
                    return -1;
                } else if (hc0 > hc1) {
                    return 1;
                }
            }
        }
        // The subscriptions tie, so the CustomerRequest fields decide the order.
        return super.compareTo(arg0);
    }
}
