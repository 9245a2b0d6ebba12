package com.amazon.device.sync.failures;

/**
 * AccessDeniedException is the {@link WhispersyncServerException}
 * for the access denied errors.
 */
public class AccessDeniedException extends WhispersyncServerException {
    /**
     * Constructs AccessDeniedException.
     * @param errorMessage error message from server.
     * @param datasetName dataset name.
     * @param lastRequestDate timestamp of the last request to server (in UTC).
     * @param lastAmazonRequestId amazon request id of the last request to server.
     * @param syncDirection sync direction.
     */
    public AccessDeniedException(String errorMessage,
                                 String datasetName,
                                 String lastRequestDate,
                                 String lastAmazonRequestId,
                                 SyncDirection syncDirection) {
        super(errorMessage, datasetName, lastRequestDate, lastAmazonRequestId, syncDirection);
    }
}
