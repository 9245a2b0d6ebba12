package com.amazon.device.sync.failures;

/**
 * AuthenticationFailedException is the {@link WhispersyncServerException}
 * for the Whispersync authentication failed errors.
 */

public class AuthenticationFailedException extends WhispersyncServerException {
    /**
     * constructs AuthenticationFailedException.
     * @param errorMessage error message.
     * @param datasetName dataset name.
     * @param lastRequestDate timestamp of the last request to server (in UTC).
     * @param lastAmazonRequestId amazon request id of the last request to server.
     * @param syncDirection sync direction.
     */
    public AuthenticationFailedException(String errorMessage,
                                         String datasetName,
                                         String lastRequestDate,
                                         String lastAmazonRequestId,
                                         SyncDirection syncDirection) {
        super(errorMessage, datasetName, lastRequestDate, lastAmazonRequestId,
                syncDirection);
    }
}
