/*
 * Holds a subscription's subscriber id, info map and type as a mutable bean with no-argument
 * setters and getters. The same three fields drive hashCode, equals and compareTo. equals
 * delegates to compareTo, so the ordering alone decides equality. compareTo walks the fields in a
 * fixed order and stops at the first one that differs. Any change to compareTo therefore changes
 * both sorting and equality.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.EnumValues;
import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.MapValueConstraint;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Map;

/**
 * Represents metadata about a Subscription.
 */
@Shape
@Wrapper
@XmlName("Subscription")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class Subscription
    implements Comparable<Subscription> {

    /**
     * All three fields start null and no setter rejects null. Every method below treats a null
     * field as a value of its own rather than failing on it.
     */
    private String subscriberId;
    private Map<String, String> subscriptionInfo;
    private String subscriptionType;

    /**
     * Returns the value for subscriptionType.
     *
     * @return the current value of subscriptionType.
     */
    @EnumValues({
        "S2DM", 
    })
    @Required
    public String getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * Sets the subscriptionType attribute value.
     *
     * @param subscriptionType the value to set in subscriptionType.
     */
    public void setSubscriptionType(String subscriptionType) {
        // The value is stored exactly as given. Nothing here checks it against the value listed on
        // the getter, so any string or null can be held.
        this.subscriptionType = subscriptionType;
    }

    /**
     * Returns the value for subscriptionInfo.
     *
     * @return the current value of subscriptionInfo.
     */
    @MapKeyConstraint(@NestedConstraints)@MapValueConstraint(@NestedConstraints)
    @Required
    public Map<String, String> getSubscriptionInfo() {
        return subscriptionInfo;
    }

    /**
     * Sets the subscriptionInfo attribute value.
     *
     * @param subscriptionInfo the value to set in subscriptionInfo.
     */
    public void setSubscriptionInfo(Map<String, String> subscriptionInfo) {
        // The map is kept by reference, not copied. Later changes made through the caller's
        // reference alter hashCode, equals and ordering of this object, so avoid changing it while
        // the object sits in a hash set or sorted collection.
        this.subscriptionInfo = subscriptionInfo;
    }

    /**
     * Returns the value for subscriberId.
     *
     * @return the current value of subscriberId.
     */
    @Required
    public String getSubscriberId() {
        return subscriberId;
    }

    /**
     * Sets the subscriberId attribute value.
     *
     * @param subscriberId the value to set in subscriberId.
     */
    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and adds each field's hash, with a null field adding 0. For example, with
        // all three fields null the result is 1. Because the hashes are summed, swapping the
        // strings held in subscriptionType and subscriberId leaves the hash unchanged.
        int hashCode = 1;
        hashCode += (getSubscriptionType() == null) ? 0 : getSubscriptionType().hashCode();
        hashCode += (getSubscriptionInfo() == null) ? 0 : getSubscriptionInfo().hashCode();
        hashCode += (getSubscriberId() == null) ? 0 : getSubscriberId().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        // The same reference is equal without any comparing. Otherwise null or a non-Subscription
        // fails the instanceof test, and a Subscription is equal exactly when compareTo returns 0.
        if (o != this) {
            result = o instanceof Subscription;
            if (result) {
                result = compareTo((Subscription) o) == 0;
            }
        }
        return result;
    }

    /**
     * Orders by subscriptionType, then subscriptionInfo, then subscriberId, returning as soon as
     * one field differs. A null field sorts before a non-null one, and a null argument returns -1.
     */
    public int compareTo(Subscription o) {
        int i = 0;
        if (o == null) {
            i = -1;
        } else {
            if (o != this) {
                Object o1 = getSubscriptionType();
                Object o2 = o .getSubscriptionType();
                // Identical references, including both null, skip this field entirely. Strings go
                // through String.compareTo, so type "A" against "B" returns a negative number at
                // once.
                if (o1 != o2) {
                    if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else if (o1 instanceof Comparable<?>) {
                        i = ((Comparable) o1).compareTo(o2);
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        if (!o1.equals(o2)) {
                            int hc1 = o1 .hashCode();
                            int hc2 = o2 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
                Object o3 = getSubscriptionInfo();
                Object o4 = o .getSubscriptionInfo();
                if (o3 != o4) {
                    if (o3 == null) {
                        return -1;
                    } else if (o4 == null) {
                        return 1;
                    } else if (o3 instanceof Comparable<?>) {
                        i = ((Comparable) o3).compareTo(o4);
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        // A map that does not implement Comparable ends up here: equals first,
                        // then the hash codes. Two unequal maps with the same hash code tie at
                        // this step, and subscriberId then decides.
                        if (!o3.equals(o4)) {
                            int hc1 = o3 .hashCode();
                            int hc2 = o4 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
                Object o5 = getSubscriberId();
                Object o6 = o .getSubscriberId();
                if (o5 != o6) {
                    if (o5 == null) {
                        return -1;
                    } else if (o6 == null) {
                        return 1;
                    } else if (o5 instanceof Comparable<?>) {
                        i = ((Comparable) o5).compareTo(o6);
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        if (!o5.equals(o6)) {
                            int hc1 = o5 .hashCode();
                            int hc2 = o6 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
            } else {
                // Comparing an object with itself gives 0 without reading any field.
                i = 0;
            }
        }
        return i;
    }

}
