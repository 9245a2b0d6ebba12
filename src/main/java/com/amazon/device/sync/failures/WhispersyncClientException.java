package com.amazon.device.sync.failures;

/**
 * WhispersyncClientException is the base class for all the DataStore client-side exceptions.
 */

public abstract class WhispersyncClientException extends RuntimeException {
    /**
     * SyncDirection enum signifies whether the exception occurred while in the process
     * downloading or uploading records.
     */
    public enum SyncDirection {
        UPLOAD,
        DOWNLOAD
    }

    /**
     * Arbitrary long string with exception details.
     */
    private String mDescription;

    /**
     * Dataset for which the exception occurred.
     */
    private String mDatasetName;

    /**
     * The exception was thrown during UPLOAD or DOWNLOAD.
     */
    protected SyncDirection mSyncDirection;

    /**
     * constructs Whispersync client exception.
     * @param description description.
     * @param datasetName dataset name.
     * @param syncDirection sync direction.
     */
    protected WhispersyncClientException(String description,
            String datasetName,
            SyncDirection syncDirection) {
        this.mDescription = description;
        this.mDatasetName = datasetName;
        this.mSyncDirection = syncDirection;
    }

    /**
     * gets the exception description.
     * @return exception description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * gets the dataset name.
     * @return dataset name.
     */
    public String getDatasetName() {
        return mDatasetName;
    }

    /**
     * Gets the sync direction.
     * @return sync direction.
     */
    public SyncDirection getSyncDirection() {
        return mSyncDirection;
    }

    /**
     * Sets the sync direction.
     * @param syncDirection sync direction.
     */
    public void setSyncDirection(SyncDirection syncDirection) {
        this.mSyncDirection = syncDirection;
    }

    /**
     * Sets the description.
     * @param errorMessage error message.
     */
    public void setDescription(String errorMessage) {
        this.mDescription = errorMessage;
    }

    /**
     * Setter for dataset name.
     * @param datasetName dataset name.
     */
    public void setDatasetName(String datasetName) {
        mDatasetName = datasetName;
    }
}
