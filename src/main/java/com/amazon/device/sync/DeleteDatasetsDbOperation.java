package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.whispersync.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class DeleteDatasetsDbOperation {
    private final Context mContext;
    private final Set<String> mDatasets;
    private final String mNamespace;

    /**
     * Creates a new delete datasets DB operation.
     *
     * @param context Context.
     * @param datasets The set of datasets to be marked for deletion.
     * @param namespace The namespace of datasets.
     */
    public DeleteDatasetsDbOperation(Context context, Set<String> datasets,
            String namespace) {
        mContext = context;
        mDatasets = datasets;
        mNamespace = namespace;
    }

    /**
     * Marks datasets as deleted in the Sync DB.
     */
    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }
    }

    /**
     * Marks datasets as deleted and all of their records in the Sync DB using the provided db.
     *
     * @param db SQLiteDatabaseWrapper instance that will be used for operations.
     */
    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            // Find the IDs of the existing snapshot datasets (if any)
            Map<String, Long> nameToSnapshotDatasetID = getSnapshotDatasetIDs(db, namespaceId);

            // Add new or mark existing pending datasets as deleted
            Map<String, Long> nameToPendingDatasetID =
                    insertOrUpdatePendingDatasets(db, namespaceId);

            insertOrUpdatePendingRecords(db, nameToSnapshotDatasetID, nameToPendingDatasetID);

            // They are deleted: drop their conflicts from ConflictRecords table
            ConflictRecordsTable.dropConflicts(db, SyncContract.Records.SNAPSHOT_DATASET_ID, nameToSnapshotDatasetID.values());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears the pending records of the pending datasets and adds every snapshot record of the
     * deleted datasets to the PendingRecords table as deleted.
     *
     * @param db The SQLiteDatabaseWrapper instance.
     * @param nameToSnapshotDatasetID Snapshot dataset IDs by dataset name.
     * @param nameToPendingDatasetID Pending dataset IDs by dataset name.
     */
    private void insertOrUpdatePendingRecords(SQLiteDatabaseWrapper db,
            Map<String, Long> nameToSnapshotDatasetID, Map<String, Long> nameToPendingDatasetID) {
        //delete all pending records belonging to a dataset from nameToPendingDatasetID
        for (long datasetId : nameToPendingDatasetID.values()) {
            PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, datasetId);
            pendingRecordsTable.deleteAll();
        }
        for (Map.Entry<String, Long> dataset : nameToSnapshotDatasetID.entrySet()) {
            Long pendingDatasetId = nameToPendingDatasetID.get(dataset.getKey());
            SnapshotRecordsTable snapshotRecordsTable = new SnapshotRecordsTable(db, dataset
                    .getValue());
            Map<String, Record> records = snapshotRecordsTable.getRecords();
            markRecordsAsDeleted(db, pendingDatasetId, records);
        }
    }

    /**
     * This method adds the given records to the PendingRecords table as deleted.
     *
     * @param db The SQLiteDatabaseWrapper instance.
     * @param pendingDatasetId the dataset ID from the PendingDatasets table.
     * @param records A set of records that will be moved into the PendingRecords table.
     */
    private void markRecordsAsDeleted(SQLiteDatabaseWrapper db, Long pendingDatasetId,
            Map<String, Record> records) {
        String updateTime = TimeUtils.getCurrentUTCTime(
                "yyyy-MM-dd'T'HH:mm:ss'Z'");

        PendingRecordsTable pendingRecordsTable =
                new PendingRecordsTable(db, pendingDatasetId);
        for (Record record : records.values()) {
            record.setLastUpdatedTime(updateTime);
            pendingRecordsTable.upsertAsDeleted(record);
        }
    }

    /**
     * This method marks the known datasets as pending deletion in the PendingDatasets table and
     * removes the unknown ones from it.
     *
     * @param db The SQLiteDatabaseWrapper instance.
     * @param namespaceId the namespace ID from the Namespaces table.
     * @return Pending dataset IDs by name of the datasets marked with PendingAction.DELETION.
     */
    private Map<String, Long> insertOrUpdatePendingDatasets(SQLiteDatabaseWrapper db,
            long namespaceId) {
        Map<String, Long> nameToPendingDatasetID = new HashMap<String, Long>();
        SnapshotDatasetsTable snapshotDatasetsTable =
                new SnapshotDatasetsTable(db, mNamespace, namespaceId);
        PendingDatasetsTable pendingDatasetsTable =
                new PendingDatasetsTable(db, mNamespace, namespaceId);
        Set<String> datasetsInProgressWithoutRecords = pendingDatasetsTable
                .getDatasetNamesInProgress();
        for (String datasetName : mDatasets) {

            // If the dataset exists in SnapshotDatasets table or is in progress,
            // mark it as deleted
            if (snapshotDatasetsTable.contains(datasetName) ||
                    datasetsInProgressWithoutRecords.contains(datasetName)) {
                nameToPendingDatasetID.put(datasetName, pendingDatasetsTable.upsert(
                        datasetName, SyncContract.Datasets.PendingAction.DELETION));
                // Otherwise just delete it from the pending table
            } else {
                pendingDatasetsTable.delete(datasetName);
            }

        }
        return nameToPendingDatasetID;
    }

    /**
     * This method looks up the snapshot dataset IDs of the datasets to be deleted.
     *
     * @param db The SQLiteDatabaseWrapper instance.
     * @param namespaceId the namespace ID from the Namespaces table.
     * @return Snapshot dataset IDs by dataset name.
     */
    private Map<String, Long> getSnapshotDatasetIDs(SQLiteDatabaseWrapper db, long namespaceId) {
        SnapshotDatasetsTable snapshotDatasetsTable =
                new SnapshotDatasetsTable(db, mNamespace, namespaceId);
        return snapshotDatasetsTable.getDatasetsIDs(mDatasets);
    }
}
