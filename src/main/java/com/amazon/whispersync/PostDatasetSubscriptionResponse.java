/*
 * Response shape with no fields of its own over HttpResponse; its hash, equality and ordering add
 * only a type check and otherwise defer to the superclass.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName(value = "PostDatasetSubscriptionResponse")
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
public class PostDatasetSubscriptionResponse extends HttpResponse {

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With no own fields this is 31 * 1 + super.hashCode(), e.g. 36 for a superclass hash of
        // 5.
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
        // Equal when the other object is this type and compareTo returns 0.
        return (obj instanceof PostDatasetSubscriptionResponse)
                && (compareTo(((PostDatasetSubscriptionResponse) obj)) == 0);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse arg0) {
        // A null argument returns -1, so null sorts after this one. An HttpResponse of any other
        // type returns 1 before the superclass is consulted.
        if (arg0 == null) {
            return -1;
        }
        if (arg0 == this) {
            return 0;
        }
        if (!(arg0 instanceof PostDatasetSubscriptionResponse)) {
            return 1;
        }
        return super.compareTo(arg0);
    }
}
