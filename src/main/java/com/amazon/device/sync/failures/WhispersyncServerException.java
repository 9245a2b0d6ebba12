package com.amazon.device.sync.failures;

/**
 * WhispersyncServerException is the base class for all the Whispersync Service
 * error codes.
 * Each error code has a unique and specific ServerException class that derives
 * from this base class.
 * To understand the semantics of each exception, and also understand a strategy
 * as how to a handle it, check the JavaDoc of that exception.
 */

public abstract class WhispersyncServerException extends WhispersyncClientException {
    /**
     * Timestamp of the last request made to Whispersync Service.
     */
    private final String mLastReqServerTimestamp;

    /**
     * AmazonRequestId of the last request made to Whispersync Service. This id can be
     * used for correlating with the server side debug logs.
     */
    private final String mLastAmazonRequestId;

    /**
     * constructs WhispersyncServerException.
     * @param description error message.
     * @param datasetName dataset name.
     * @param lastReqServerTimestamp timestamp of the last request to server (in UTC).
     * @param lastAmazonRequestId amazon request id of the last request to server.
     * @param syncDirection sync direction.
     */
    protected WhispersyncServerException(String description,
                               String datasetName,
                               String lastReqServerTimestamp,
                               String lastAmazonRequestId,
                               SyncDirection syncDirection) {
        super(description, datasetName, syncDirection);

        this.mLastReqServerTimestamp = lastReqServerTimestamp;
        this.mLastAmazonRequestId = lastAmazonRequestId;
    }

    /**
     * gets the timestamp of the last request made to the Whispersyncmeta store.
     * @return Timestamp of the last request to server.
     */
    public String getLastReqServerTimestamp() {
        return mLastReqServerTimestamp;
    }

    /**
     * Gets the AmazonRequestId of the last request made to Whispersyncmeta store.
     * @return AmazonRequestId of the last request to server.
     */
    public String getLastAmazonRequestId() {
        return mLastAmazonRequestId;
    }

    /**
     * Converts Whispersync server exception into a printable string.
     * @return String with description, timestamp and request id.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" {");

        sb.append("Description='").append(getDescription()).append('\'');
        sb.append(", Timestamp='").append(mLastReqServerTimestamp).append('\'');
        sb.append(", AmazonRequestId='").append(mLastAmazonRequestId).append('\'');

        sb.append('}');
        return sb.toString();
    }
}
