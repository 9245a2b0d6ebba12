package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.PostUpdatesLinks;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SaveUpdatedRecordsDbOperation {

    private final Context mContext;

    private final String mNamespace;
    private final String mDatasetName;

    private final Map<String, Record> mSavedRecords;
    private final List<Record> mResolvedRecords;
    private final Map<String, com.amazon.whispersync.Conflict> mConflictedRecords;

    private final int mOperationId;
    private final PostUpdatesLinks mLinks;

    private LoadRecordsDbOperation.CachedRecords mKnownRecords;

    public SaveUpdatedRecordsDbOperation(
            final Context context,
            final String namespace,
            final String datasetName,
            final Map<String, Record> savedRecords,
            final List<Record> resolvedRecords,
            final Map<String, com.amazon.whispersync.Conflict> conflictedRecords,
            final int operationId,
            final PostUpdatesLinks links) {

        this.mContext = context;
        this.mNamespace = namespace;
        this.mDatasetName = datasetName;
        this.mSavedRecords = savedRecords;
        this.mResolvedRecords = resolvedRecords;
        this.mConflictedRecords = conflictedRecords;
        this.mOperationId = operationId;
        this.mLinks = links;
    }

    /**
     * Stores successfully saved/resolved records to the snapshot dataset and removes processed records
     * from the pending records storage. Conflicted records will be removed from pending records storage,
     * conflicted records will be stored in the local conflicted records list, and their values will be
     * stored in the snapshot dataset.
     *
     * Notifies about conflicts
     * Notifies about any new changes in the snapshot dataset caused by the resolved records
     */
    public void execute() {
        final SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            populateKnownRecords(db);
            final Set<String> remainingPendingRecordKeys = executeWithDB(db);
            reportConflicts(remainingPendingRecordKeys);
            reportResolved(remainingPendingRecordKeys);
        } finally {
            db.close();
        }
    }

    /**
     * Retrieves records from the snapshot before applying any changes from this operation.
     *
     * Needs run before {@link #executeWithDB(com.amazon.dcp.framework.SQLiteDatabaseWrapper)}
     * so that reporting listeners can see an accurate "before" view of the snapshot.
     */
    private void populateKnownRecords(final SQLiteDatabaseWrapper db) {
        final LoadRecordsDbOperation operation = new LoadRecordsDbOperation(mContext, mNamespace, mDatasetName);
        mKnownRecords = operation.executeWithDB(db);
    }

    private void reportConflicts(final Set<String> remainingPendingRecordKeys) {
        final Set<Conflict<Map.Entry<String, String>>> conflicts = new HashSet<Conflict<Map.Entry<String, String>>>();
        for (Map.Entry<String, com.amazon.whispersync.Conflict> conflictedRecord : this.mConflictedRecords.entrySet()) {
            if (!remainingPendingRecordKeys.contains(conflictedRecord.getKey())) {
                final boolean isCloudDeleted = conflictedRecord.getValue().getCloud().isIsDeleted();
                final boolean isLocalDeleted = conflictedRecord.getValue().getLocal().isIsDeleted();
                final Map.Entry<String, String> localEntry = constructEntryFromRecord(conflictedRecord.getValue().getLocal());
                final Map.Entry<String, String> cloudEntry = constructEntryFromRecord(conflictedRecord.getValue().getCloud());
                conflicts.add(new Conflict<Map.Entry<String, String>>(localEntry, isLocalDeleted, cloudEntry, isCloudDeleted));
            }
        }

        Notifications.notifyConflicts(new SyncableDatasetInfo(mNamespace, DatasetType.StringMap, mDatasetName), conflicts);
    }

    private Map.Entry<String, String> constructEntryFromRecord(final Record record) {
        return new Map.Entry<String, String>() {
            @Override
            public String getKey() {
                return record.getKey();
            }

            @Override
            public String getValue() {
                return record.isIsDeleted() ? null : record.getValue();
            }

            @Override
            public String setValue(String s) {
                throw new UnsupportedOperationException("Open the syncableStringMap to change the record.");
            }

            @Override
            public boolean equals(Object another) {
                boolean isEqual = false;
                if (another instanceof Map.Entry) {
                    final Map.Entry<?, ?> anotherEntry = (Map.Entry<?, ?>) another;
                    if (getKey().equals(anotherEntry.getKey())) {
                        if (getValue() == null) {
                            isEqual = anotherEntry.getValue() == null;
                        } else {
                            isEqual = getValue().equals(anotherEntry.getValue());
                        }
                    }
                }
                return isEqual;
            }

            @Override
            public int hashCode() {
                int hashCode = 67 + getKey().hashCode();
                return 67 * hashCode + (getValue() == null ? 0 : getValue().hashCode());
            }
        };
    }

    private Set<String> executeWithDB(
            final SQLiteDatabaseWrapper db) {

        Set<String> remainingPendingRecordKeys;
        db.beginTransaction();
        try {
            final long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            final long snapshotDatasetId = SnapshotDatasetsTable.getId(db, mNamespace, namespaceId, mDatasetName);
            final PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, mNamespace, namespaceId);
            final long pendingDatasetId = pendingDatasetsTable.getId(mDatasetName);
            final PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, pendingDatasetId);

            // take the updated pending records and mark them as part of snapshot
            final List<Record> updates = new ArrayList<Record>(mSavedRecords.values());
            updates.addAll(mResolvedRecords);


            // Add conflicted records so that their server state can be shown in the snapshot as separate records
            for (com.amazon.whispersync.Conflict conflict : mConflictedRecords.values()) {
                updates.add(conflict.getCloud());
            }

            final Map<String, Long> keyToIds = storeUpdatedRecordsToSnapshotRecordsTable(db, snapshotDatasetId, updates);

            // remove updates from the pending change storage if they belong to this operation,
            // otherwise new updates could have occurred that should remain pending
            removeUpdatedRecordsFromPending(updates, pendingRecordsTable);

            remainingPendingRecordKeys = pendingRecordsTable.getRecords().keySet();

            // Only store conflicted records that aren't still known about in the pending record table.
            storeConflictedRecordsToConflictRecordsTable(db, snapshotDatasetId, remainingPendingRecordKeys, keyToIds);

            saveToDB(db, mNamespace, mDatasetName, mLinks);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return remainingPendingRecordKeys;
    }

    private void reportResolved(final Set<String> remainingPendingRecordKeys) {
        final Set<Change<Map.Entry<String, String>>> changes = new HashSet<Change<Map.Entry<String, String>>>();

        for (Record resolvedRecord : this.mResolvedRecords) {
            if (!remainingPendingRecordKeys.contains(resolvedRecord.getKey())) {
                final Map.Entry<String, String> changedEntry = constructEntryFromRecord(resolvedRecord);
                final Record knownRecord = this.mKnownRecords.getBaseRecords().get(resolvedRecord.getKey());
                if (!resolvedRecord.isIsDeleted()) {
                    if (knownRecord == null) {
                        // If we didn't know about it and it wasn't deleted then report an "add".
                        // Yes, that's right, an add.
                        final Record previousRecord = new Record();
                        previousRecord.setKey(changedEntry.getKey());
                        previousRecord.setValue(null);
                        previousRecord.setIsDeleted(true);
                        changes.add(new Change<Map.Entry<String, String>>(
                                constructEntryFromRecord(previousRecord),
                                changedEntry,
                                Change.Type.ADDED));
                    } else if (knownRecord.isIsDeleted()) {
                        final Map.Entry<String, String> originalEntry = constructEntryFromRecord(knownRecord);
                        changes.add(new Change<Map.Entry<String, String>>(originalEntry, changedEntry, Change.Type.ADDED));
                    } else if (!knownRecord.getValue().equals(resolvedRecord.getValue())) {
                        // values don't match, so the record was updated
                        final Map.Entry<String, String> originalEntry = constructEntryFromRecord(knownRecord);
                        changes.add(new Change<Map.Entry<String, String>>(originalEntry, changedEntry, Change.Type.UPDATED));
                    }
                } else if (knownRecord != null && !knownRecord.isIsDeleted()) {
                    final Map.Entry<String, String> originalEntry = constructEntryFromRecord(knownRecord);
                    changes.add(new Change<Map.Entry<String, String>>(originalEntry, changedEntry, Change.Type.DELETED));
                }
            }
        }

        Notifications.notifyChanges(new SyncableDatasetInfo(mNamespace, DatasetType.StringMap, mDatasetName), changes);
    }

    // Store updated records (in our case - downloaded) to Snapshot Dataset in a single transaction
    private Map<String, Long> storeUpdatedRecordsToSnapshotRecordsTable(
            final SQLiteDatabaseWrapper db,
            final long snapshotDatasetId,
            final List<Record> updatedRecords) {

        if (updatedRecords != null && !updatedRecords.isEmpty()) {
            final SnapshotRecordsTable snapshotRecordsTable = new SnapshotRecordsTable(db, snapshotDatasetId);
            return snapshotRecordsTable.bulkUpsert(updatedRecords);
        }

        return Collections.emptyMap();
    }

    // Remove downloaded records from Pending Dataset in a single transaction
    private void removeUpdatedRecordsFromPending(
            final List<Record> updated,
            final PendingRecordsTable pendingRecordsTable) {

        final List<String> updatedKeys = new ArrayList<String>(updated.size());
        for (Record record : updated) {
            updatedKeys.add(record.getKey());
        }

        pendingRecordsTable.bulkDeleteByOpId(updatedKeys, mOperationId);
    }

    private void storeConflictedRecordsToConflictRecordsTable(final SQLiteDatabaseWrapper db,
            final long snapshotDatasetId,
            final Set<String> remainingPendingRecordKeys,
            final Map<String, Long> snapshotKeyToIds) {

        if (mConflictedRecords != null && !mConflictedRecords.isEmpty()) {

            ConflictRecordsTable conflictRecordsTable = new ConflictRecordsTable(db, snapshotDatasetId);

            // Iterate over the entries (Conflict objects) of mConflictedRecords
            for (Map.Entry<String, com.amazon.whispersync.Conflict> conflictEntry : mConflictedRecords.entrySet()) {
                // Get the key and conflict object from the entry
                String recordKey = conflictEntry.getKey();
                com.amazon.whispersync.Conflict conflict = conflictEntry.getValue();
                // Get the local version of the record
                Record conflictedRecord = conflict.getLocal();

                if (!remainingPendingRecordKeys.contains(recordKey)) {
                    long snapshotRecordId = snapshotKeyToIds.get(recordKey);
                    // Upsert the local version of the record to the conflict records table
                    conflictRecordsTable.upsert(conflictedRecord, snapshotRecordId);
                }
            }
        }
    }

    private void saveToDB(
            final SQLiteDatabaseWrapper db,
            final String namespace,
            final String datasetName,
            final PostUpdatesLinks links) {

        final long namespaceId = NamespacesTable.getIdOrCreate(db, namespace);

        final DirectoryTable directoryTable = new DirectoryTable(db);
        directoryTable.updateDatasetsUpdateUri(links.getDirectory());

        final SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(db, namespace, namespaceId);
        snapshotDatasetsTable.updateRecordsLink(datasetName, links.getRecords());
        snapshotDatasetsTable.updateSelfLink(datasetName, links.getDataset());
    }
}
