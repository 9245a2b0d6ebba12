// Stand-in for the cloud storage client library: an error answered by the storage, with its HTTP status code.
package wsync.com.amazonaws;

public class AmazonServiceException extends RuntimeException {

    private final int mStatusCode;

    public AmazonServiceException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
