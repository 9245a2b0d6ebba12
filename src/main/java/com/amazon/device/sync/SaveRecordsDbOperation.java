/*
 * Writes a local diff for one dataset, records pending creation, update or deletion, into its
 * pending records table and clears conflicts for the same keys, all in one transaction. Diff
 * rejects a null namespace, dataset name or record collection, and the operation rejects a null
 * context or diff. The write is refused with ResourceNotAvailableException when the pending
 * dataset lookup finds nothing, and conflict cleanup runs only when a snapshot dataset exists.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Insert or update diff into pending record's table.
 *
 */
final class SaveRecordsDbOperation {

    private final Context mContext;
    private final Diff mDiff;

    /**
     * The outer class reads these private fields directly; the record collection is kept as passed
     * in, without a copy.
     */
    static class Diff {
        private final String mNamespace;
        private final String mDatasetName;
        // Records who are pending creation / update / deletion
        // Deleted records would have deletedRecord#isDeleted override as true.
        private final Collection<Record> mRecords;

        Diff(String namespace, String datasetName, Collection<Record> records) {
            Checks.checkNotNull(datasetName, IllegalArgumentException.class, "diff dataset name cannot be null");
            Checks.checkNotNull(namespace, IllegalArgumentException.class,"diff namespace cannot be null");
            Checks.checkNotNull(records, IllegalArgumentException.class,"diff records cannot be null");
            mNamespace = namespace;
            mDatasetName = datasetName;
            mRecords = records;
        }
    }

    public SaveRecordsDbOperation(Context context, Diff diff) {
        Checks.checkNotNull(context, IllegalArgumentException.class,"Context is required");
        Checks.checkNotNull(diff, IllegalArgumentException.class,"Diff is required");
        mContext = context;
        mDiff = diff;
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
            long namespaceId = NamespacesTable.getIdOrCreate(db, mDiff.mNamespace);

            // Check if dataset is still available
            long pendingDatasetId = PendingDatasetsTable.getId(db,
                    mDiff.mNamespace,
                    namespaceId,
                    mDiff.mDatasetName);

            // Throwing here skips setTransactionSuccessful, so the finally block ends the
            // transaction without it being marked successful and nothing from this diff is saved.
            if (!SyncDb.isDatasetExist(pendingDatasetId)) {
                throw new ResourceNotAvailableException();
            }

            // Save records to pending records table
            PendingRecordsTable pendingRecordsTable = createPendingRecordsTable(db, mDiff, namespaceId);
            // Records marked deleted are upserted like any other, so a deletion is kept as a
            // pending row rather than removing one.
            pendingRecordsTable.bulkUpsert(mDiff.mRecords);

            // Delete committed records from conflicts table
            long snapshotDatasetId = SnapshotDatasetsTable.getId(
                    db,
                    mDiff.mNamespace,
                    namespaceId,
                    mDiff.mDatasetName);
            // Skipped when no snapshot dataset exists for this name; the pending write above still
            // happens.
            if (SyncDb.isDatasetExist(snapshotDatasetId)) {
                removeCommittedConflicts(db, mDiff.mRecords, snapshotDatasetId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resolves the pending dataset id through a table instance scoped to this namespace, creating
     * the dataset row when the lookup reports it missing, and returns the records table bound to
     * that id.
     */
    private static PendingRecordsTable createPendingRecordsTable(
            SQLiteDatabaseWrapper db,
            Diff diff,
            long namespaceId) {
        PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(
                db,
                diff.mNamespace,
                namespaceId);
        long pendingDatasetId = pendingDatasetsTable.getId(diff.mDatasetName);
        if (!SyncDb.isDatasetExist(pendingDatasetId)) {
            pendingDatasetId = pendingDatasetsTable.upsert(diff.mDatasetName);
        }

        return new PendingRecordsTable(db, pendingDatasetId);
    }

    private static void removeCommittedConflicts(SQLiteDatabaseWrapper db,
                                             Collection<Record> records,
                                             long snapshotDatasetId) {
        ConflictRecordsTable conflictRecordsTable = new ConflictRecordsTable(
                db, snapshotDatasetId);
        // Every key in the diff clears its conflict whatever its value or deletion flag, unlike
        // fetch-time cleanup, which needs a matching value; the set makes repeated keys count
        // once.
        Set<String> recordKeys = new HashSet<String>();
        for (Record record : records) {
            recordKeys.add(record.getKey());
        }
        conflictRecordsTable.bulkDelete(recordKeys);
    }
}
