// Stand-in for the cloud storage client library: keeps objects as files in a local folder (system property
// wsync.storage.dir, else wsync-storage in java.io.tmpdir): <folder>/<bucket>/<key>, and the content type and
// length beside them in <folder>/.meta/<bucket>/<key>.
package wsync.com.amazonaws.services.s3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import wsync.com.amazonaws.AmazonServiceException;
import wsync.com.amazonaws.auth.AWSCredentials;
import wsync.com.amazonaws.services.s3.model.ObjectMetadata;
import wsync.com.amazonaws.services.s3.model.PutObjectRequest;

public class AmazonS3Client implements AmazonS3 {

    public static final String STORAGE_DIR_PROPERTY = "wsync.storage.dir";

    private static final String META_DIR = ".meta";

    private static final String CONTENT_TYPE = "contentType";

    private static final String CONTENT_LENGTH = "contentLength";

    private final File mRoot;

    /**
     * The credentials are ignored and nothing goes over the network, unlike the library's client,
     * which signs each request with its credentials and calls the storage service.
     */
    public AmazonS3Client(AWSCredentials credentials) {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        mRoot = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "wsync-storage");
    }

    @Override
    public void putObject(PutObjectRequest request) throws IOException {
        File object = objectFile(request.getBucketName(), request.getKey());
        File meta = metaFile(request.getBucketName(), request.getKey());
        Files.createDirectories(object.getParentFile().toPath());
        Files.createDirectories(meta.getParentFile().toPath());
        Files.copy(request.getFile().toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);

        ObjectMetadata metadata = request.getMetadata();
        metadata.setContentLength(object.length());
        Properties props = new Properties();
        if (metadata.getContentType() != null) {
            props.setProperty(CONTENT_TYPE, metadata.getContentType());
        }
        props.setProperty(CONTENT_LENGTH, Long.toString(metadata.getContentLength()));
        try (OutputStream out = new FileOutputStream(meta)) {
            props.store(out, null);
        }
    }

    @Override
    public ObjectMetadata getObject(String bucketName, String key, File dest) throws IOException {
        File object = objectFile(bucketName, key);
        if (!object.isFile()) {
            throw new AmazonServiceException("No such object: " + bucketName + "/" + key, 404);
        }
        Files.copy(object.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(metaFile(bucketName, key))) {
            props.load(in);
        }
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(props.getProperty(CONTENT_TYPE));
        metadata.setContentLength(Long.parseLong(props.getProperty(CONTENT_LENGTH)));
        return metadata;
    }

    private File objectFile(String bucketName, String key) {
        return new File(new File(mRoot, bucketName), key);
    }

    private File metaFile(String bucketName, String key) {
        return new File(new File(new File(mRoot, META_DIR), bucketName), key);
    }
}
