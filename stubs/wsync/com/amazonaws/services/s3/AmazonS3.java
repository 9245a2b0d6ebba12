// Stand-in for the cloud storage client library: the storage operations the transfer manager runs.
package wsync.com.amazonaws.services.s3;

import java.io.File;
import java.io.IOException;

import wsync.com.amazonaws.services.s3.model.ObjectMetadata;
import wsync.com.amazonaws.services.s3.model.PutObjectRequest;

public interface AmazonS3 {

    /**
     * Stores the request's file under its bucket and key, with the content type of the request's
     * metadata, and sets that metadata's content length to the stored length.
     */
    void putObject(PutObjectRequest request) throws IOException;

    /**
     * Writes the object stored under bucket and key to dest, overwriting it.
     * @return the object's metadata
     * @throws wsync.com.amazonaws.AmazonServiceException with status 404 when there is no such object
     */
    ObjectMetadata getObject(String bucketName, String key, File dest) throws IOException;
}
