package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.PaginatedResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.Record;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FetchRecordsSyncOperation extends AbstractDatasetSyncOperation {
    private final String mNamespace;
    private final String mDatasetName;

    /**
     * Creates new FetchRecordsSyncOperation.
     *
     * @param id operation identifier.
     * @param namespace Namespace of the dataset for which data is supposed to be fetched.
     * @param dataset Dataset name for which data is supposed to be fetched.
     * @param log DCPLog instance to log messages with.
     */
    public FetchRecordsSyncOperation(int id, String namespace, String dataset, DCPLog log) {
        super(id, String.format("Fetching records in %s/%s", namespace, dataset), namespace,
                dataset, WhispersyncClientException.SyncDirection.DOWNLOAD,
                Synchronizer.SyncActionScope.RECORDS, log);

        mNamespace = namespace;
        mDatasetName = dataset;
    }

    @Override
    protected boolean doExecute(Context context, DCPLog log) throws IOException {
        Dataset dataset = getDataset(context);

        if (dataset == null) {
            return false;
        }

        DatasetListRPC datasetListRPC = new DatasetListRPC(context, mNamespace);

        // Creates the local dataset (if needed)
        DatasetRPC datasetRPC = datasetListRPC.createLocalDataset(dataset);

        PaginatedResponse<Record, GetRecordsLinks> paginatedRecords =
                datasetRPC.getRecords(dataset.getLinks().getRecords());
        List<Record> updates;

        do {
            updates = paginatedRecords.next();
            saveUpdates(context, datasetRPC, updates, paginatedRecords.getLinks());
        } while (paginatedRecords.hasNext());

        return true;
    }

    /**
     * This method saves fetched records to the DB.
     *
     * @param context Context.
     * @param datasetRPC The dataset the records belong to.
     * @param records The fetched records.
     * @param links GetRecordLinks object
     */
    private void saveUpdates(Context context, DatasetRPC datasetRPC, List<Record> records,
            GetRecordsLinks links) {
        Set<Record> deletedRecords = new HashSet<Record>();
        Set<Record> newOrModifiedRecords = new HashSet<Record>();
        for (Record record : records) {
            if (record.isIsDeleted()) {
                deletedRecords.add(record);
            } else {
                newOrModifiedRecords.add(record);
            }
        }
        final SaveFetchedRecordsDbOperation operation =
                new SaveFetchedRecordsDbOperation(context, datasetRPC, deletedRecords,
                        newOrModifiedRecords, links);
        operation.execute();
    }

    /**
     * This method gets the dataset from the database; if it is missing, it sends the pending
     * dataset and, if still missing, fetches all datasets, looking it up again after each step.
     *
     * @param context Context.
     * @return return dataset object if found in the DB otherwise return null
     * @throws IOException if a network operation fails
     */
    private Dataset getDataset(Context context) throws IOException {
        GetDatasetDbOperation getDatasetDbOperation =
                new GetDatasetDbOperation(context, mNamespace, mDatasetName);
        Dataset dataset = getDatasetDbOperation.execute();
        if (dataset == null) {
            SendDatasetsSyncOperation sendDatasetsSyncOperation =
                    new SendDatasetsSyncOperation(mId, mNamespace, mLog);
            sendDatasetsSyncOperation.executeWithPendingDatasets(context, Collections.singletonList(mDatasetName));

            dataset = getDatasetDbOperation.execute();

            // Still missing: fetch all datasets
            if (dataset == null) {
                FetchDatasetsSyncOperation fetchDatasetsSyncOperation =
                        new FetchDatasetsSyncOperation(mId, mLog);
                fetchDatasetsSyncOperation.execute(context, mLog);

                dataset = getDatasetDbOperation.execute();
            }
        }

        return dataset;
    }

    //
    // Object overrides
    //

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass() && super.equals(o)) {
            final FetchRecordsSyncOperation that = (FetchRecordsSyncOperation) o;

            if (mDatasetName.equals(that.mDatasetName)) {
                result = mNamespace.equals(that.mNamespace);
            }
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

    @Override
    protected String getLockKey() {
        return mDatasetName;
    }

}
