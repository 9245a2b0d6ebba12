// Stand-in for the cloud storage client library: session credentials (key id, secret key, session token).
package wsync.com.amazonaws.auth;

public class BasicSessionCredentials implements AWSCredentials {

    public BasicSessionCredentials(String accessKeyId, String secretAccessKey, String sessionToken) {
        // The local storage checks no credentials, so there is nothing to keep.
    }
}
