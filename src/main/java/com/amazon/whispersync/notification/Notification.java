/*
 * Holds the fields every notification shares: consumer, sender, owner, a type string and an
 * optional origin map. Subclasses add their own fields. Each subclass hashes and compares its own
 * fields first and then calls hashCode and compareTo here, so the ordering and hash rules below
 * feed into every subtype. equals here goes through compareTo, which is chosen by the runtime
 * class, so an override in a subclass decides equality. The class is abstract and only instances
 * of subclasses exist.
 */
package com.amazon.whispersync.notification;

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
 * Sent as a notification to a client.
 */
@Shape
@Wrapper
@XmlName("Notification")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync.notification/")
abstract public class Notification
    implements Comparable<Notification> {

    private String consumerId;
    private String sender;
    private String owner;
    private String notificationType;
    private Map<String, String> originInfo;

    /**
     * Returns the value for originInfo.
     *
     * @return the current value of originInfo.
     */
    @MapKeyConstraint(@NestedConstraints)@MapValueConstraint(@NestedConstraints)
    public Map<String, String> getOriginInfo() {
        return originInfo;
    }

    /**
     * Sets the originInfo attribute value.
     *
     * @param originInfo the value to set in originInfo.
     */
    public void setOriginInfo(Map<String, String> originInfo) {
        // The map is kept by reference. Changing it afterwards changes this notification's hash
        // and ordering, including those of subclasses, which add this hash.
        this.originInfo = originInfo;
    }

    /**
     * Returns the value for notificationType.
     *
     * @return the current value of notificationType.
     */
    @EnumValues({
        "RecordsUpdated", 
        "DatasetUpdated", 
        "DirectoryUpdated", 
    })
    @Required
    public String getNotificationType() {
        return notificationType;
    }

    /**
     * Sets the notificationType attribute value.
     *
     * @param notificationType the value to set in notificationType.
     */
    public void setNotificationType(String notificationType) {
        // Stored as given. It is checked neither against the listed values nor against the
        // concrete subclass of this object.
        this.notificationType = notificationType;
    }

    /**
     * Returns the value for consumerId.
     *
     * @return the current value of consumerId.
     */
    @Required
    public String getConsumerId() {
        return consumerId;
    }

    /**
     * Sets the consumerId attribute value.
     *
     * @param consumerId the value to set in consumerId.
     */
    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    /**
     * Returns the value for sender.
     *
     * @return the current value of sender.
     */
    @Required
    public String getSender() {
        return sender;
    }

    /**
     * Sets the sender attribute value.
     *
     * @param sender the value to set in sender.
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Returns the value for owner.
     *
     * @return the current value of owner.
     */
    @Required
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the owner attribute value.
     *
     * @param owner the value to set in owner.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and adds each field's hash, with null adding 0, so an all-null notification
        // hashes to 1. Subclasses multiply their own sum by 31 and add this value on top.
        int hashCode = 1;
        hashCode += (getOriginInfo() == null) ? 0 : getOriginInfo().hashCode();
        hashCode += (getNotificationType() == null) ? 0 : getNotificationType().hashCode();
        hashCode += (getConsumerId() == null) ? 0 : getConsumerId().hashCode();
        hashCode += (getSender() == null) ? 0 : getSender().hashCode();
        hashCode += (getOwner() == null) ? 0 : getOwner().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        // The call to compareTo is dispatched to the runtime class. For a subclass instance, the
        // subclass's field checks therefore run before these.
        boolean result = true;
        if (o != this) {
            result = o instanceof Notification;
            if (result) {
                result = compareTo((Notification) o) == 0;
            }
        }
        return result;
    }

    /**
     * Orders by originInfo, notificationType, consumerId, sender, then owner, and returns at the
     * first field that differs. A null field sorts first, and a null argument returns -1.
     * Subclasses call this only after their own fields tie.
     */
    public int compareTo(Notification o) {
        int i = 0;
        if (o == null) {
            i = -1;
        } else {
            if (o != this) {
                Object o1 = getOriginInfo();
                Object o2 = o .getOriginInfo();
                // A map that does not implement Comparable reaches the equals-then-hash-code
                // fallback. For example, two maps with different contents but equal hash codes tie
                // here, and notificationType decides.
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
                Object o3 = getNotificationType();
                Object o4 = o .getNotificationType();
                // Types compare as strings: "DatasetUpdated" sorts before "DirectoryUpdated", and
                // that sorts before "RecordsUpdated", once originInfo has tied.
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
                Object o5 = getConsumerId();
                Object o6 = o .getConsumerId();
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
                Object o7 = getSender();
                Object o8 = o .getSender();
                if (o7 != o8) {
                    if (o7 == null) {
                        return -1;
                    } else if (o8 == null) {
                        return 1;
                    } else if (o7 instanceof Comparable<?>) {
                        i = ((Comparable) o7).compareTo(o8);
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        if (!o7.equals(o8)) {
                            int hc1 = o7 .hashCode();
                            int hc2 = o8 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
                Object o9 = getOwner();
                Object o10 = o .getOwner();
                // owner is the last tie-breaker. If it also ties, i holds 0 from the last String
                // comparison or was never changed, and the two notifications compare equal.
                if (o9 != o10) {
                    if (o9 == null) {
                        return -1;
                    } else if (o10 == null) {
                        return 1;
                    } else if (o9 instanceof Comparable<?>) {
                        i = ((Comparable) o9).compareTo(o10);
                        if (i != 0) {
                            return i;
                        }
                    } else {
                        if (!o9.equals(o10)) {
                            int hc1 = o9 .hashCode();
                            int hc2 = o10 .hashCode();
                            if (hc1 < hc2) {
                                return -1;
                            } else if (hc1 > hc2) {
                                return 1;
                            }
                        }
                    }
                }
            } else {
                // Comparing a notification with itself returns 0 without reading fields.
                i = 0;
            }
        }
        return i;
    }

}
