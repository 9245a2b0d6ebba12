// Stand-in for the cloud storage client library: the credentials a storage client is created with.
package wsync.com.amazonaws.auth;

/**
 * The local storage needs no sign-in, so nothing reads credentials.
 */
public interface AWSCredentials {
}
