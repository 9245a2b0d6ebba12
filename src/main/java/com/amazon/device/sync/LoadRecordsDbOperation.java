/*
 * Loads one dataset's records from the sync database and returns them as a CachedRecords view.
 * execute opens and closes its own database, while executeWithDB works on a database the caller
 * owns. Inside one transaction it resolves the namespace and the snapshot and pending dataset ids,
 * then reads snapshot, conflict and pending records. After the transaction ends, pending records
 * are laid over the snapshot in memory. Each conflict record is paired with the snapshot record of
 * the same key.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

final class LoadRecordsDbOperation {
    private final Context mContext;
    private final String mNamespace;
    private final String mDataset;

    public LoadRecordsDbOperation(Context context, String namespace, String dataset) {
        mContext = context;
        mNamespace = namespace;
        mDataset = dataset;
    }

    public CachedRecords execute() {
        // This database is opened here, so it is closed in finally even when executeWithDB throws.
        final SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    public CachedRecords executeWithDB(SQLiteDatabaseWrapper db) {
        // Empty defaults stand in for any dataset side that does not exist, so the merge below
        // still works with one side missing.
        Map<String, Record> snapshotRecords = Collections.emptyMap();
        Map<String, Conflict<Entry<String, String>>> conflicts = Collections.emptyMap();
        Map<String, Record> pendingRecords = Collections.emptyMap();
        db.beginTransaction();
        try {
            // getIdOrCreate inserts a namespace row when none exists, so a read can still add a
            // row for a new namespace.
            long namespaceHandle =
                    NamespacesTable.getIdOrCreate(db, mNamespace);
            long snapshotDatasetHandleId =
                    SnapshotDatasetsTable.getId(db, mNamespace, namespaceHandle, mDataset);
            long pendingDatasetHandleId =
                    PendingDatasetsTable.getId(db, mNamespace, namespaceHandle, mDataset);
            // ResourceNotAvailableException is thrown only when neither a snapshot nor a pending
            // dataset exists; one side is enough to continue.
            if (!SyncDb.isDatasetExist(snapshotDatasetHandleId) && !SyncDb.isDatasetExist(pendingDatasetHandleId)) {
                throw new ResourceNotAvailableException();
            }

            if (SyncDb.isDatasetExist(snapshotDatasetHandleId)) {
                SnapshotRecordsTable snapshotRecordsTable =
                        new SnapshotRecordsTable(db, snapshotDatasetHandleId);

                snapshotRecords = snapshotRecordsTable.getRecords();

                ConflictRecordsTable conflictRecordsTable =
                        new ConflictRecordsTable(db, snapshotDatasetHandleId);
                Map<String, Record> conflictRecords = conflictRecordsTable.getRecords();
                // Conflict records are read only with a snapshot dataset, because each conflict
                // needs a snapshot record as its cloud side.
                conflicts = constructConflicts(snapshotRecords, conflictRecords);
            }

            if (SyncDb.isDatasetExist(pendingDatasetHandleId)) {
                PendingRecordsTable pendingRecordTable =
                        new PendingRecordsTable(db, pendingDatasetHandleId);
                pendingRecords = pendingRecordTable.getRecords();
            }

            // This line is reached only if no step above threw.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Example: snapshot {a=1, b=2} and pending {b deleted, c=3} give base records {a=1, c=3},
        // and pending keys {b, c}.
        final Map<String, Record> baseRecords = mergeSnapshotAndPendingRecords(
                snapshotRecords, pendingRecords);
        // The pending key set still includes keys of deleted records, even though those keys were
        // removed from the base records.
        return new CachedRecords(baseRecords, pendingRecords.keySet(), conflicts);
    }

    private Map<String, Record> mergeSnapshotAndPendingRecords(Map<String, Record> snapshotRecords,
            Map<String, Record> pendingRecords) {
        // A new HashMap is built so that removals and puts never touch the map returned by the
        // snapshot table.
        final Map<String, Record> baseRecords = new HashMap<String, Record>(snapshotRecords);
        for (Record record : pendingRecords.values()) {
            // A pending delete removes the key, and any other pending record replaces the snapshot
            // entry with the same key.
            if (record.isIsDeleted()) {
                baseRecords.remove(record.getKey());
            } else {
                baseRecords.put(record.getKey(), record);
            }
        }
        return baseRecords;
    }

    private Map<String, Conflict<Entry<String, String>>> constructConflicts(Map<String,
            Record> snapshotRecords, Map<String, Record> conflictRecords) {
        final Map<String, Conflict<Entry<String, String>>> result =
                new HashMap<String, Conflict<Entry<String, String>>>();
        for (Record localRecord : conflictRecords.values()) {
            // The conflict record is the local side; the snapshot record with the same key is the
            // cloud side.
            final Record cloudRecord = snapshotRecords.get(localRecord.getKey());
            final Conflict<Entry<String, String>> entryConflict =
                    new Conflict<Entry<String, String>>(
                            constructConflictEntryFromRecord(localRecord),
                            localRecord.isIsDeleted(),
                            constructConflictEntryFromRecord(cloudRecord),
                            cloudRecord.isIsDeleted());
            result.put(localRecord.getKey(), entryConflict);
        }
        return result;
    }

    private Entry<String, String> constructConflictEntryFromRecord(final Record record) {
        return new Entry<String, String>() {
            @Override
            public String getKey() {
                return record.getKey();
            }

            @Override
            public String getValue() {
                // A deleted record reports a null value, so equals and hashCode below treat all
                // deleted entries with the same key as equal.
                return (record.isIsDeleted()) ? null : record.getValue();
            }

            @Override
            public String setValue(String object) {
                // These entries are read-only views of the conflict.
                throw new UnsupportedOperationException("Open the syncableStringMap" +
                        " to resolve the conflict.");
            }

            @Override
            public boolean equals(Object another) {
                if (another instanceof Entry) {
                    Entry<?, ?> anotherEntry = ((Entry<?, ?>) another);
                    if (!getKey().equals(anotherEntry.getKey())) {
                        return false;
                    }
                    return (getValue() == null) ? anotherEntry.getValue() == null
                            : getValue().equals(anotherEntry.getValue());
                }
                return false;
            }

            @Override
            public int hashCode() {
                // Example: key hash 1 and a null value give 67 * (1 + 67) + 0 = 4556.
                return 67 * (getKey().hashCode() + 67) +
                        ((getValue() == null) ? 0 : getValue().hashCode());
            }
        };
    }

    static final class CachedRecords {
        private final Map<String, Record> mBaseRecords;
        private final Set<String> mPendingRecordKeys;
        private final Map<String, Conflict<Entry<String, String>>> mConflicts;

        private CachedRecords(Map<String, Record> baseRecords,
                Set<String> pendingRecordKeys,
                Map<String, Conflict<Entry<String, String>>> conflicts) {
            this.mBaseRecords = baseRecords;
            this.mPendingRecordKeys = pendingRecordKeys;
            this.mConflicts = conflicts;
        }

        public Map<String, Record> getBaseRecords() {
            return mBaseRecords;
        }

        public Set<String> getPendingRecordKeys() {
            return mPendingRecordKeys;
        }

        public Map<String, Conflict<Entry<String, String>>> getConflictedRecords() {
            return mConflicts;
        }
    }
}
