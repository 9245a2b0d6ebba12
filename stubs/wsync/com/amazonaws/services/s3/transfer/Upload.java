// Stand-in for the cloud storage client library: an upload started by the TransferManager.
package wsync.com.amazonaws.services.s3.transfer;

import java.io.IOException;
import java.util.concurrent.Future;

public class Upload {

    private final Future<?> mTransfer;

    Upload(Future<?> transfer) {
        mTransfer = transfer;
    }

    /**
     * Waits until the object is stored.
     * @throws wsync.com.amazonaws.AmazonServiceException when the storage refused it
     */
    public void waitForUploadResult() throws IOException, InterruptedException {
        TransferManager.await(mTransfer);
    }
}
