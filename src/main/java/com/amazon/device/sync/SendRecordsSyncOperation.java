package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.RPCException;
import com.amazon.whispersync.Acknowledgment;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This sync action will upload all the records in the namespace:dataset pair that need to be uploaded to Amazon. If needed it would also
 * need to upload the datasets that are associated with the records.
 */
class SendRecordsSyncOperation extends AbstractDatasetSyncOperation {

    /**
     * Maximum number of records to be sent in a single Records Post request.
     */
    public static final SettingInteger MAX_UPLOAD_SIZE = new SettingInteger(
            SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.MAX_UPLOAD_SIZE",
            20
    );

    private final String mNamespace;
    private String mDatasetName;
    private int mNumberOfBatches;

    public SendRecordsSyncOperation(int operationId, String namespace, String datasetName, DCPLog log) {
        super(
                operationId,
                String.format("Sending records in %s/%s", namespace, datasetName),
                namespace,
                datasetName,
                WhispersyncClientException.SyncDirection.UPLOAD,
                Synchronizer.SyncActionScope.RECORDS,
                log
        );
        mNamespace = namespace;
        mDatasetName = datasetName;
        mNumberOfBatches = 0;
    }

    @Override
    protected String getLockKey() {
        return mDatasetName;
    }

    @Override
    protected boolean doExecute(Context context, DCPLog log) throws IOException {
        final boolean result;

        // Get the dataset that I am uploading records for, and make sure it is uploaded
        Dataset localDataset = getDataset(context);
        if (localDataset == null) {
            // Could not find the dataset either because it does not exist.
            // or ensure upload failed, so lets just exit.
            result = false;
        } else {
            // Get the pending records of this dataset for this operation
            GetPendingRecordsDbOperation getPendingRecordsDbOperation = new GetPendingRecordsDbOperation(
                    context, mNamespace, mDatasetName, mId);
            Map<String, Record> pendingRecords = getPendingRecordsDbOperation.execute();
            result = executeWithRecords(context, pendingRecords.values());
        }

        return result;
    }

    /**
     * Get the dataset by ensuring that it is uploaded to Amazon.
     */
    private Dataset getDataset(Context context) throws IOException {
        // Send the dataset
        GetDatasetDbOperation getDatasetDbOperation = new GetDatasetDbOperation(context, mNamespace, mDatasetName);
        new SendDatasetsSyncOperation(mId, mNamespace, mLog).executeWithPendingDatasets(context, Collections.singleton(mDatasetName));

        // get the dataset we are uploading records for
        return getDatasetDbOperation.execute();
    }

    /**
     * Execute the upload using the collection of passed in records. Has little/no checking, so use the execute command
     * for proper functionality.
     */
    public boolean executeWithRecords(Context context, Collection<Record> pendingRecords) throws IOException {
        // short circuit if there is no data to sync
        final boolean result;

        if (pendingRecords.isEmpty()) {
            result = true;
        } else {
            // refresh the dataset
            Dataset localDataset = getDataset(context);
            if (localDataset == null) {
                // nothing to do
                result = false;
            } else {
                // get a reference to the dataset list webservice
                DatasetListRPC datasetListRPC = new DatasetListRPC(context, mNamespace);

                // post the records to the dataset, on failure mark the dataset as retryable
                DatasetRPC datasetRPC = datasetListRPC.createLocalDataset(localDataset);
                List<Record> batchOfRecords = new ArrayList<Record>();
                String directoryUpdatesUri = getDirectoryUriFromDB(context);
                String datasetUpdatesUri = localDataset.getLinks().getRecords();
                List<String> failedUploadedRecordKeys = new ArrayList<>();

                try {
                    // Iterate over the local set of records and send them to Amazon with a post request
                    for (Iterator<Record> it = pendingRecords.iterator(); it.hasNext(); ) {
                        Record recordToUpload = it.next();
                        batchOfRecords.add(recordToUpload);

                        // Send the records up in batches.
                        if (batchOfRecords.size() >= MAX_UPLOAD_SIZE.getValue() || !it.hasNext()) {

                            mLog.i("Sending %d/%d record updates for dataset '%s/%s'", batchOfRecords.size(), pendingRecords.size(), mNamespace, datasetRPC.getName());
                            PostUpdatesResponse response = datasetRPC.updateRecords(batchOfRecords, datasetUpdatesUri, directoryUpdatesUri);

                            // Both directory and records sync can be large. use the links returned by Amazon
                            directoryUpdatesUri = response.getLinks().getDirectory();
                            datasetUpdatesUri = response.getLinks().getRecords();
                            mNumberOfBatches++;

                            // keep the keys of records that were neither saved, resolved nor conflicted
                            failedUploadedRecordKeys.addAll(getMissingRecords(batchOfRecords, response.getSaved(), response.getResolved(), response.getConflicts().keySet()));

                            // Take the saved records and put them in the sync db. 
                            Map<String, Record> updatedRecordsToSave = constructRecordsToBeUpdated(batchOfRecords, response.getSaved());
                            SaveUpdatedRecordsDbOperation saveUpdatedRecordsDbOperation = new SaveUpdatedRecordsDbOperation(
                                    context,
                                    mNamespace,
                                    mDatasetName,
                                    updatedRecordsToSave,
                                    response.getResolved(),
                                    response.getConflicts(),
                                    mId,
                                    response.getLinks());
                            batchOfRecords.clear();
                            // clear all the saved records we where working on, but leave the ones still retryable.
                            saveUpdatedRecordsDbOperation.execute();
                        }
                    }
                } catch (RPCException e) {

                    // mark the dataset as attempted, but retryable.
                    SQLiteDatabaseWrapper db = SyncDb.open(context);
                    try {
                        db.beginTransaction();
                        PendingDatasetsTable.incrementRetryCount(db, mDatasetName);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }

                    // throwing to mark the operation as retryable
                    throw e;

                } finally {
                    // at the end of upload, mark the records of this operation as not in progress.
                    SQLiteDatabaseWrapper db = SyncDb.open(context);
                    try {
                        db.beginTransaction();
                        PendingRecordsTable.markRecordsAsNotInProgressByOpId(db, mId);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }

                }

                result = failedUploadedRecordKeys.isEmpty();
            }
        }

        return result;
    }

    /**
     * Number of batches of records posts sent in the sync operation.
     */
    int getNumberOfBatches() {
        return mNumberOfBatches;
    }

    /**
     * Takes the list of record sent to amazon and the acknowledgement returned from amazon, and returns the list of
     * records to be updated.
     */
    private Map<String, Record> constructRecordsToBeUpdated(Collection<Record> pendingRecords, List<Acknowledgment> savedAcknowledgments) {
        Map<String, Record> pendingRecordsMap = new HashMap<String, Record>();
        for (Record record : pendingRecords) {
            pendingRecordsMap.put(record.getKey(), record);
        }

        Map<String, Record> updatedRecords = new HashMap<String, Record>();

        for (Acknowledgment acknowledgment : savedAcknowledgments) {
            if (pendingRecordsMap.containsKey(acknowledgment.getKey())) {
                Record record = pendingRecordsMap.get(acknowledgment.getKey());
                record.setServerSyncCount(acknowledgment.getServerSyncCount());
                updatedRecords.put(acknowledgment.getKey(), record);
            }
        }

        return updatedRecords;
    }

    /**
     * Takes the list of records sent to amazon and the responses returned from amazon, and returns the keys of the
     * records that were neither saved, resolved nor conflicted.
     */
    private List<String> getMissingRecords(Collection<Record> pendingRecords, List<Acknowledgment> acknowledgments, List<Record> servereResolvedRecords, Set<String> conflicts) {
        // start with all the posted records
        List<String> result = new ArrayList<String>();
        for (Record pendingRecord : pendingRecords) {
            result.add(pendingRecord.getKey());
        }

        // remove all the successfully uploaded records from missing records list
        for (Acknowledgment acknowledgment : acknowledgments) {
            result.remove(acknowledgment.getKey());
        }

        // remove all the resolved records from missing records list
        for (Record resolvedRecord : servereResolvedRecords) {
            result.remove(resolvedRecord.getKey());
        }

        // remove all the conflict records from missing records list
        result.removeAll(conflicts);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            result = false;
        } else {
            SendRecordsSyncOperation that = (SendRecordsSyncOperation) o;
            result = mDatasetName.equals(that.mDatasetName) && mNamespace.equals(that.mNamespace);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mNamespace.hashCode();
        result = 31 * result + mDatasetName.hashCode();
        return result;
    }

    /**
     * Get the directory updates uri stored in the database.
     */
    private String getDirectoryUriFromDB(Context context) {
        // refresh the directory uri
        return new GetDatasetUpdatesUriDbOperation(context).execute();
    }
}
