/*
 * Stores a batch of records fetched from the server in a dataset's snapshot tables, then reports
 * how they differ from what was known before. execute opens the database and loads the known base
 * records and pending keys before anything is written, so they keep the pre-fetch state. One
 * transaction then upserts the deleted records and then the new or modified ones, drops conflict
 * rows whose value the server now holds, and stores the links and downloaded flag. After the
 * transaction ends, notifyAboutChanges compares the fetched records with the preloaded state and
 * sends one notification.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.Record;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for storing the fetched records to the DB.
 *
 */
final class SaveFetchedRecordsDbOperation {

    private final Context mContext;
    private final DatasetRPC mDatasetRPC;
    private final Set<Record> mNewOrModifiedRecords;
    private final Set<Record> mDeletedRecords;
    private final GetRecordsLinks mLinks;

    /**
     * Filled by populateKnownRecords at the start of execute and read only by notifyAboutChanges;
     * it stays null until execute runs.
     */
    private LoadRecordsDbOperation.CachedRecords mKnownRecords;

    public SaveFetchedRecordsDbOperation(Context context, DatasetRPC datasetRPC,
            Set<Record> deletedRecords,
            Set<Record> newOrModifiedRecords,
            GetRecordsLinks links) {
        mContext = context;
        mDatasetRPC = datasetRPC;
        mDeletedRecords = deletedRecords;
        mNewOrModifiedRecords = newOrModifiedRecords;
        mLinks = links;
    }

    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            // Loading must come before the writes: read afterwards, the base records would already
            // hold the fetched values, so updated values would compare equal and nothing would be
            // reported as updated.
            populateKnownRecords(db);
            executeWithDB(db);
        } finally {
            // Runs whether loading, saving or notifying throws, so the database is closed on every
            // path.
            db.close();
        }
    }

    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();

        try {
            // The namespace row is created if missing; its id is needed for the dataset lookup
            // below and again in saveToDB.
            long namespaceId = NamespacesTable.getIdOrCreate(db, mDatasetRPC.getNamespace());
            long snapshotDatasetId = SnapshotDatasetsTable.getId(
                    db,
                    mDatasetRPC.getNamespace(),
                    namespaceId,
                    mDatasetRPC.getName());

            // Populate the snapshot records from the server.
            SnapshotRecordsTable snapshotRecordsTable = new SnapshotRecordsTable(
                    db,
                    snapshotDatasetId);

            // Delete the delete record first.
            saveDeleteRecords(snapshotRecordsTable);

            // Runs after the delete upsert, so a key present in both sets ends with the new or
            // modified record's data; the maps returned by both upserts are not used.
            saveNewAndModifiedRecords(snapshotRecordsTable);

            // Delete the conflicts when the server already have the same value.
            ConflictRecordsTable conflictRecordsTable = new ConflictRecordsTable(
                    db,
                    snapshotDatasetId);
            deleteConflictedValuesWhichMatchServerValues(conflictRecordsTable);

            // Update the links and the downloaded state at last.
            saveToDB(db, mDatasetRPC, namespaceId, mLinks);
            // Marked successful only once every write above has finished; an exception before this
            // line reaches endTransaction with the transaction unmarked.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

            // Reached only when the transaction block did not throw, so failed saves send no
            // notifications.
            notifyAboutChanges();
    }

    /**
     * Save the links to the database and mark the dataset as downloaded.
     */
    private void saveToDB(SQLiteDatabaseWrapper db,
                DatasetRPC datasetRPC, long namespaceId, GetRecordsLinks links) {
        SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(
                db,
                datasetRPC.getNamespace(),
                namespaceId);
        // The next link is stored when the server returned one; when getNext() is null, the future
        // link is stored instead.
        snapshotDatasetsTable.updateRecordsLink(
                datasetRPC.getName(),
                links.getNext() == null ? links.getFuture() : links.getNext());
        snapshotDatasetsTable.updateSelfLink(datasetRPC.getName(), links.getDataset());
        snapshotDatasetsTable.markAsDownloaded(datasetRPC.getName());
    }

    /**
     * Saves the delete records into the database.
     */
    private Map<String, Long> saveDeleteRecords(SnapshotRecordsTable snapshotRecordsTable) {
        return snapshotRecordsTable.bulkUpsert(mDeletedRecords);
    }

    /**
     * Saves the new and modified records to the database.
     */
    private Map<String, Long> saveNewAndModifiedRecords(
            SnapshotRecordsTable snapshotRecordsTable) {
        return snapshotRecordsTable.bulkUpsert(mNewOrModifiedRecords);
    }

    /**
     * Populates the known records from the database.
     */
    private void populateKnownRecords(SQLiteDatabaseWrapper db) {
        LoadRecordsDbOperation operation = new LoadRecordsDbOperation(
                mContext,
                mDatasetRPC.getNamespace(),
                mDatasetRPC.getName());
        mKnownRecords = operation.executeWithDB(db);
    }

    /**
     * Builds one change per fetched key that differs from the preloaded base record, skipping
     * every key with a pending local edit in both loops.
     */
    private void notifyAboutChanges() {
        Set<Change<Map.Entry<String, String>>> changes = new HashSet<Change<Map.Entry<String, String>>>();
        for (Record r: mDeletedRecords) {
            final Record kr = mKnownRecords.getBaseRecords().get(r.getKey());
            // A DELETED change needs a known base record that is still live; deleting a key never
            // seen, or one already marked deleted, reports nothing.
            if (!mKnownRecords.getPendingRecordKeys().contains(r.getKey())
                    && kr != null
                    && !kr.isIsDeleted()) {
                Map.Entry<String, String> newVal = constructEntryFromRecord(r);
                Map.Entry<String, String> oldVal = constructEntryFromRecord(mKnownRecords.getBaseRecords().get(r.getKey()));
                changes.add(new Change<Map.Entry<String, String>>(oldVal, newVal, Change.Type.DELETED));
            }
        }

        for (Record r: mNewOrModifiedRecords) {
            if (!mKnownRecords.getPendingRecordKeys().contains(r.getKey())) {
                Map.Entry<String, String> newVal = constructEntryFromRecord(r);
                final Record kr = mKnownRecords.getBaseRecords().get(r.getKey());
                // No base record: a deleted placeholder with this key stands in as the old entry,
                // so the change reads as null to the new value and is typed ADDED.
                if (kr == null) {
                    Record deletedRecord = new Record();
                    deletedRecord.setKey(newVal.getKey());
                    deletedRecord.setValue(null);
                    deletedRecord.setIsDeleted(true);
                    Map.Entry<String, String> oldVal = constructEntryFromRecord(deletedRecord);
                    changes.add(new Change<Map.Entry<String, String>>(oldVal, newVal, Change.Type.ADDED));
                } else if (kr.isIsDeleted()) {
                    Map.Entry<String, String> oldVal = constructEntryFromRecord(kr);
                    changes.add(new Change<Map.Entry<String, String>>(oldVal, newVal, Change.Type.ADDED));
                } else if (!kr.getValue().equals(r.getValue())) {
                    Map.Entry<String, String> oldVal = constructEntryFromRecord(kr);
                    changes.add(new Change<Map.Entry<String, String>>(oldVal, newVal, Change.Type.UPDATED));
                }
            }
        }
        // Called once per execution, even when the change set is empty.
        Notifications.notifyChanges(new SyncableDatasetInfo(
                mDatasetRPC.getNamespace(),
                DatasetType.StringMap,
                mDatasetRPC.getName()),
                changes);
    }


    /**
     * Read-only entry view over a record; key and value are read from the record on each call, and
     * a deleted record always shows a null value. equals compares key and null-safe value with any
     * Map.Entry, and hashCode mixes the same two fields, so equal entries of this kind hash alike.
     */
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
            public String setValue(String value) {
                throw new UnsupportedOperationException("Open the syncableStringMap to change the value.");
            }

            @Override
            public boolean equals(Object another) {
                if (another instanceof Map.Entry<?, ?>) {
                    Map.Entry<?, ?> anotherEntry = (Map.Entry<?, ?>) another;
                    return getKey().equals(anotherEntry.getKey()) && (getValue() == null ?
                            anotherEntry.getValue() == null : getValue().equals(anotherEntry.getValue()));

                }
                return false;
            }

            @Override
            public int hashCode() {
                int prime = 61;
                int result = 1;
                result = prime * result + getKey().hashCode();
                // A null value adds 0, so for key hash k the result is 61 * (61 + k).
                result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
                return result;
            }
        };
    }

    /**
     * Deletes the conflicts when the server value matches the local value.
     */
    private void deleteConflictedValuesWhichMatchServerValues(
            ConflictRecordsTable conflictRecordsTable) {
        // Conflict records of this snapshot dataset, looked up by record key.
        Map<String, Record> conflictRecords = conflictRecordsTable.getRecords();
        Set<String> conflictKeysToDelete = new HashSet<String>();
        // Determine the records which need to be deleted from conflict's table
        for (Record record : mNewOrModifiedRecords) {
            Record conflictRecordWithSameKey = conflictRecords.get(record.getKey());
            if (conflictRecordWithSameKey != null) {
                // Only an exact value match clears a conflict; a conflict whose local value still
                // differs from the server's stays for later resolution.
                if (record.getValue().equals(conflictRecordWithSameKey.getValue())) {
                    conflictKeysToDelete.add(record.getKey());
                }
            }
        }

        // Called even when no key matched, with an empty set.
        conflictRecordsTable.bulkDelete(conflictKeysToDelete);
    }
}
