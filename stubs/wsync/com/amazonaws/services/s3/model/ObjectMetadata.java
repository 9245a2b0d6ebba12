// Stand-in for the cloud storage client library: an object's content type and length.
package wsync.com.amazonaws.services.s3.model;

public class ObjectMetadata {

    private String mContentType;

    private long mContentLength;

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public void setContentLength(long contentLength) {
        mContentLength = contentLength;
    }
}
