package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.rpc.DatasetRPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves the updates for the datasets list to the db.
 *
 *
 */
final class SaveUpdatedDatasetsDbOperation {

    private final String mNamespace;
    private final Context mContext;
    private final List<DatasetRPC> mCreated;
    private final List<DatasetRPC> mDeleted;
    private final int mOperationId;
    private String mDirectoryUri;

    public SaveUpdatedDatasetsDbOperation(Context context,
            String namespace,
            List<DatasetRPC> created,
            List<DatasetRPC> deleted,
            int operationId,
            String directoryUri) {
        Checks.checkNotNull(created, IllegalArgumentException.class,
                "created cannot be null");
        Checks.checkNotNull(deleted, IllegalArgumentException.class,
                "deleted cannot be null");

        mContext = context;
        mNamespace = namespace;
        mCreated = created;
        mDeleted = deleted;
        mOperationId = operationId;
        mDirectoryUri = directoryUri;
    }

    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            // Create a namespace if one doesn't exist.
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            processCreated(db, namespaceId);
            processDeleted(db, namespaceId);

            // Clear the operation id which were set.
            resetOperationId(db, namespaceId);
            storeDirectoryUri(db, mDirectoryUri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void storeDirectoryUri(SQLiteDatabaseWrapper db, String updatesUri) {
        new DirectoryTable(db).updateDatasetsUpdateUri(updatesUri);
    }

    private void resetOperationId(SQLiteDatabaseWrapper db, long namespaceId) {
        PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(
                db,
                mNamespace,
                namespaceId);

        pendingDatasetsTable.markDatasetsAsNotInProgressById(mOperationId);
    }

    private void processCreated(SQLiteDatabaseWrapper db, long namespaceId) {
        if (!mCreated.isEmpty()) {
            // Create the dataset in the snapshot dataset table.
            SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(
                    db,
                    mNamespace,
                    namespaceId);

            // Clear any pending action.
            PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(
                    db,
                    mNamespace,
                    namespaceId);

            for (DatasetRPC dataset : mCreated) {
                // Only create the dataset if they haven't already started syncing down,
                // otherwise it'll end up replacing the data they've synced down.
                if (snapshotDatasetsTable.getDataset(dataset.getName()) == null) {
                    snapshotDatasetsTable.upsert(dataset.getDataset(), "SUBSCRIBED");
                }

                // The datasets we created already exist in the pending datasets table, so clear their pending action status
                pendingDatasetsTable.updatePendingAction(Collections.singleton(dataset.getName()),
                        SyncContract.Datasets.PendingAction.CREATION,
                        SyncContract.Datasets.PendingAction.NONE);
            }
        }
    }

    private void processDeleted(SQLiteDatabaseWrapper db, long namespaceId) {
        if (!mDeleted.isEmpty()) {
            List<String> names = getDatasetNames(mDeleted);

            SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(
                    db,
                    mNamespace,
                    namespaceId);
            // Remove from the snapshot database.
            snapshotDatasetsTable.bulkDelete(names.toArray(new String[names.size()]));

            // Clear any pending action.
            PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(
                    db,
                    mNamespace,
                    namespaceId);

            // Delete the actual dataset for those waiting for deletion.
            pendingDatasetsTable.deleteByNameAndPendingAction(
                    names,
                    SyncContract.Datasets.PendingAction.DELETION);

            // Clear the pending actions for datasets that were pending creations.
            pendingDatasetsTable.updatePendingAction(
                    names,
                    SyncContract.Datasets.PendingAction.CREATION,
                    SyncContract.Datasets.PendingAction.NONE);

            for (DatasetRPC dataset : mDeleted) {
                // All local pending changes should be dropped silently.
                // TODO: this should also clear the pending action of the dataset itself
                long datasetId = pendingDatasetsTable
                        .getId(dataset.getName());
                if (datasetId != SyncDb.NOT_EXIST_ID) {
                    PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(
                            db,
                            datasetId);
                    pendingRecordsTable.deleteRecordsPendingDeletion();
                }
            }
        }
    }

    /**
     * Returns the list of names of the given datasets.
     *
     * @return list of dataset names.
     */
    private List<String> getDatasetNames(List<DatasetRPC> datasets) {
        List<String> names = new ArrayList<String>(datasets.size());
        for (DatasetRPC dataset : datasets) {
            names.add(dataset.getName());
        }
        return names;
    }
}
