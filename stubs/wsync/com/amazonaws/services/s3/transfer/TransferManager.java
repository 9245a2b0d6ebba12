// Stand-in for the cloud storage client library: runs uploads and downloads of a storage client on an executor.
package wsync.com.amazonaws.services.s3.transfer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import wsync.com.amazonaws.services.s3.AmazonS3;
import wsync.com.amazonaws.services.s3.model.PutObjectRequest;

public class TransferManager {

    private final AmazonS3 mS3;

    private final ThreadPoolExecutor mExecutor;

    public TransferManager(AmazonS3 s3, ThreadPoolExecutor executor) {
        mS3 = s3;
        mExecutor = executor;
    }

    /**
     * Starts storing the request's file; see {@link AmazonS3#putObject(PutObjectRequest)}.
     */
    public Upload upload(final PutObjectRequest request) {
        return new Upload(mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                mS3.putObject(request);
                return null;
            }
        }));
    }

    /**
     * Starts writing the object under bucket and key to dest; see {@link AmazonS3#getObject(String, String, File)}.
     */
    public Download download(final String bucketName, final String key, final File dest) {
        return new Download(mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                mS3.getObject(bucketName, key, dest);
                return null;
            }
        }));
    }

    /**
     * Waits for a transfer and throws what it failed with.
     */
    static void await(Future<?> transfer) throws IOException, InterruptedException {
        try {
            transfer.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
