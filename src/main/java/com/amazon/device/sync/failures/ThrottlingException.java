package com.amazon.device.sync.failures;

/**
 * ThrottlingException signals the caller that the server needs additional
 * time before processing the request.
 */
public class ThrottlingException extends WhispersyncServerException {
    private final long mRetryAfterTime;

    /**
     * constructs ThrottlingException.
     * @param errorMessage error message from server.
     * @param datasetName dataset name.
     * @param lastReqServerTimestamp timestamp of the last request to server (in UTC).
     * @param lastAmazonRequestId amazon request id of the last request to server.
     * @param syncDirection sync direction.
     * @param retryAfterTime retry after the time specified in this param has elapsed.
     */
    public ThrottlingException(String errorMessage,
                               String datasetName,
                               String lastReqServerTimestamp,
                               String lastAmazonRequestId,
                               SyncDirection syncDirection,
                               long retryAfterTime) {
        super(errorMessage,
                datasetName,
                lastReqServerTimestamp,
                lastAmazonRequestId,
                syncDirection);

        mRetryAfterTime = retryAfterTime;
    }

    /**
     * Gets the time after which a request can be retried again.
     * The request should wait until the time specified in retryAfterTime has elapsed.
     * @return requested wait time.
     */
    public long getRetryAfterTime() {
        return mRetryAfterTime;
    }
}
