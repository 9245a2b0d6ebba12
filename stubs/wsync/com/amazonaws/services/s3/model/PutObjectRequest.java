// Stand-in for the cloud storage client library: a request to store a file under a bucket and key.
package wsync.com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {

    private final String mBucketName;

    private final String mKey;

    private final File mFile;

    private ObjectMetadata mMetadata;

    public PutObjectRequest(String bucketName, String key, File file) {
        mBucketName = bucketName;
        mKey = key;
        mFile = file;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getKey() {
        return mKey;
    }

    public File getFile() {
        return mFile;
    }

    public ObjectMetadata getMetadata() {
        return mMetadata;
    }

    public void setMetadata(ObjectMetadata metadata) {
        mMetadata = metadata;
    }
}
