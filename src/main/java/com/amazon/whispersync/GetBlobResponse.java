/*
 * Carries the outcome of a blob fetch: an optional redirect URL string and an S3Location marked
 * @Required on its getter, layered on the headers from HttpResponse. hashCode, equals and
 * compareTo all cover both fields plus the inherited headers, and equals is compareTo == 0.
 * compareTo checks redirectUrl first, then s3Location, then hands any tie to
 * HttpResponse.compareTo. The order of these checks fixes which field takes precedence when
 * sorting.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Response of a GetBlob call, holding a redirect URL and an S3 location.
 */
@Shape
@Wrapper
@XmlName("GetBlobResponse")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.whispersync/")
public class GetBlobResponse extends HttpResponse {

    /**
     * Optional; a null URL sorts before any non-null one.
     */
    private String redirectUrl;

    private S3Location s3Location;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * The getter returns the field as it was set, possibly null, and compareTo handles that null
     * case.
     */
    @Required
    public S3Location getS3Location() {
        return s3Location;
    }

    public void setS3Location(S3Location s3Location) {
        this.s3Location = s3Location;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // Field hashes are summed before the single multiply by 31. For example, a URL hash of 5
        // and a null location give (1 + 5 + 0) * 31 + super.hashCode() = 186 + super.hashCode().
        hashCode += (getRedirectUrl() == null) ? 0 : getRedirectUrl().hashCode();
        hashCode += (getS3Location() == null) ? 0 : getS3Location().hashCode();

        return prime * hashCode + super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetBlobResponse)) {
            return false;
        }

        return compareTo((GetBlobResponse) o) == 0;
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

        // Other response types sort after this one.
        if (!(o instanceof GetBlobResponse)) {
            return 1;
        }

        GetBlobResponse t = (GetBlobResponse) o;
        int cmp;

        String redirectUrl1 = this.getRedirectUrl();
        String redirectUrl2 = t.getRedirectUrl();
        if (redirectUrl1 != redirectUrl2) {
            if (redirectUrl1 == null) {
                return -1;
            }
            if (redirectUrl2 == null) {
                return 1;
            }
            // Comparable values are ordered naturally, others by hash code
            if (redirectUrl1 instanceof Comparable) {
                Comparable c1 = (Comparable) redirectUrl1;
                cmp = c1.compareTo(redirectUrl2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!redirectUrl1.equals(redirectUrl2)) {
                int hc1 = redirectUrl1.hashCode();
                int hc2 = redirectUrl2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // Reached only when the redirect URLs tie.
        S3Location s3Location1 = this.getS3Location();
        S3Location s3Location2 = t.getS3Location();
        if (s3Location1 != s3Location2) {
            if (s3Location1 == null) {
                return -1;
            }
            if (s3Location2 == null) {
                return 1;
            }
            // Whether S3Location implements Comparable decides which branch runs; otherwise,
            // unequal locations are ordered by their hash codes.
            if (s3Location1 instanceof Comparable) {
                Comparable c1 = (Comparable) s3Location1;
                cmp = c1.compareTo(s3Location2);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (!s3Location1.equals(s3Location2)) {
                int hc1 = s3Location1.hashCode();
                int hc2 = s3Location2.hashCode();
                if (hc1 < hc2) {
                    return -1;
                }
                if (hc1 > hc2) {
                    return 1;
                }
            }
        }

        // Both fields tie, so the headers decide.
        return super.compareTo(o);
    }
}
