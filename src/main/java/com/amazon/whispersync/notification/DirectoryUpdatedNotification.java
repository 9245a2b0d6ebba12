/*
 * Describes a notification that a namespace of records changed, adding one namespace string to the
 * inherited Notification fields. Hashing, equality and ordering handle namespace first and then
 * defer to Notification.
 */
package com.amazon.whispersync.notification;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Notification of update to a directory of records
 */
@Shape
@Wrapper
@XmlName("DirectoryUpdatedNotification")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync.notification/")
public class DirectoryUpdatedNotification
    extends Notification {

    private String namespace;

    /**
     * Returns the value for namespace.
     *
     * @return the current value of namespace.
     */
    @Required
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the namespace attribute value.
     *
     * @param namespace the value to set in namespace.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public int hashCode() {
        // With namespace null and every base field null, the result is (1 + 0) * 31 + 1 = 32. A
        // namespace with hash h gives (1 + h) * 31 plus the base hash.
        int hashCode = 1;
        hashCode += (getNamespace() == null) ? 0 : getNamespace().hashCode();
        hashCode *= 31;
        hashCode += super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            result = o instanceof DirectoryUpdatedNotification;
            if (result) {
                result = compareTo((DirectoryUpdatedNotification) o) == 0;
            }
        }
        return result;
    }

    public int compareTo(Notification o) {
        int i = 0;
        if (o == null) {
            i = -1;
        } else {
            if (o != this) {
                // Any other Notification subtype compares as greater without reading fields.
                // Because equals relies on compareTo, objects of different subtypes are never
                // equal.
                if (!(o instanceof DirectoryUpdatedNotification)) {
                    return 1;
                }
                DirectoryUpdatedNotification t = ((DirectoryUpdatedNotification) o);
                Object o1 = getNamespace();
                Object o2 = t.getNamespace();
                // Namespaces compare with String.compareTo, and a null namespace sorts first.
                // Identical references, or both null, move straight on to the base fields.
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
                // Only a tied namespace gets here, and the base fields settle the order.
                i = super.compareTo(o);
            }
        }
        return i;
    }

}
