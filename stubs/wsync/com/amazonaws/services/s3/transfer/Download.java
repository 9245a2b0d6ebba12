// Stand-in for the cloud storage client library: a download started by the TransferManager.
package wsync.com.amazonaws.services.s3.transfer;

import java.io.IOException;
import java.util.concurrent.Future;

public class Download {

    private final Future<?> mTransfer;

    Download(Future<?> transfer) {
        mTransfer = transfer;
    }

    /**
     * Waits until the object is written to its destination file.
     * @throws wsync.com.amazonaws.AmazonServiceException with status 404 when there is no such object
     */
    public void waitForCompletion() throws IOException, InterruptedException {
        TransferManager.await(mTransfer);
    }
}
