package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.ArrayHelpers;
import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for CRUD operations for our Pending Records table. This table holds
 * the records which have been modified while the client was offline and thus need to be synced back
 * to the server.
 */
class PendingRecordsTable extends RecordsTable {
    private static final String TABLE_NAME = SyncContract.Records.PENDING_TABLE_NAME;
    private static final String DATASET_ID_NAME = "pending_dataset_id";
    private static final String OP_ID_SELECTION = String.format("(%s = ?)",
            "operation_id");

    /**
     * Constructor that just calls the constructor of the super class.
     *
     * @param db The database we'll use for this operation.
     * @param datasetId The id of the pending dataset that these records are in
     */
    public PendingRecordsTable(final SQLiteDatabaseWrapper db, final long datasetId) {
        super(db, datasetId);
    }

    /** Associates a collection of records ids with an operationId */
    public static void markRecordsAsInProgress(final SQLiteDatabaseWrapper db, final int opId,
             final Set<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        List<String> keys = new ArrayList<String>(ids.size());
        for (long id : ids) {
            keys.add(String.valueOf(id));
        }

        for (Collection<String> partition: StaticUtils.splitCollection(keys,
                MAX_KEYS_IN_RECORDS_SQL.getValue())) {
            String selection = String.format("%s IN (%s)",
                    "_id",
                    generateINStatementPlaceholders(partition.size()));
            ContentValues operationIdRow = createOperationIdRow(opId);
            db.update(TABLE_NAME, operationIdRow, selection,
                    partition.toArray(new String[partition.size()]));
        }
    }

    /** Removes associations between this operation and any pending records  */
    public static int markRecordsAsNotInProgressByOpId(final SQLiteDatabaseWrapper db,
                                                         final int opId) {
        String[] whereArgs = { String.valueOf(opId) };
        ContentValues operationIdRow = createOperationIdRow(SyncContract.Records.NOT_IN_PROGRESS);
        return db.update(TABLE_NAME, operationIdRow, OP_ID_SELECTION, whereArgs);
    }

    /** Removes associations between operations and any pending records */
    public static void markAllRecordsAsNotInProgress(final SQLiteDatabaseWrapper db) {
        ContentValues operationIdRow = createOperationIdRow(SyncContract.Records.NOT_IN_PROGRESS);
        db.update(TABLE_NAME, operationIdRow, null, null);
    }

    /**
     * Inserts multiple records into our Pending Records table. This will return the row ids where
     * these records were inserted.
     *
     * @param records The list of records we're going to insert
     * @return List of row ids, where these records were inserted
     */
    public List<Long> bulkUpsert(final Collection<Record> records) {
        List<Long> ids = new ArrayList<>();

        for (Record record: records) {
            long id = upsert(record);
            ids.add(id);
        }

        return ids;
    }

    /**
     * Inserts a single record into our Pending Records table, returning the row id where the
     * record was inserted.
     *
     * @param record Record we're going to insert into the table
     * @return The row id where this record was inserted
     */
    public long upsert(final Record record) {
        ContentValues recordRow = createRecordRow(record);
        return upsertRecordRow(recordRow, record.getKey());
    }

    /**
     * Creates a row to be inserted into the table that represents a deleted record.
     *
     * @param record The record being deleted
     * @return The row to be inserted into the Pending Records Table
     */
    private ContentValues createDeletedRecordRow(final Record record) {
        ContentValues recordRow = createRecordRow(record);
        recordRow.put("is_deleted", true);
        recordRow.put(getValueColumnName(), (String) null);
        return recordRow;
    }

    /**
     * Inserts a single deleted record into our Pending Records table, returning the row id where
     * the record was inserted.
     *
     * @param deletedRecord The deleted record to insert into the table
     * @return The row id where this record was inserted
     */
    public long upsertAsDeleted(final Record deletedRecord) {
        ContentValues recordRow = createDeletedRecordRow(deletedRecord);
        return upsertRecordRow(recordRow, deletedRecord.getKey());
    }

    /**
     * Delete the records of the given keys in the specified dataset that match the operationId.
     *
     * @param keys The keys of the records to delete
     * @param operationId The operation id the deleted records must be associated with
     * @return The number of rows deleted
     */
    public int bulkDeleteByOpId(final Collection<String> keys, final int operationId) {
        if (keys.isEmpty()) {
            return 0;
        }

        int rowsDeleted = 0;
        for (Collection<String> partitionedKeys : StaticUtils.splitCollection(keys,
                MAX_KEYS_IN_RECORDS_SQL.getValue())) {
            final String selection = createDatasetIdOpIdAndKeySelection(partitionedKeys.size());
            final String[] selectionArgs =
                    ArrayHelpers.concatenate(String[].class,
                            new String[]{String.valueOf(mDatasetId)},
                            partitionedKeys.toArray(new String[partitionedKeys.size()]),
                            new String[]{String.valueOf(operationId)});

            rowsDeleted += mDb.delete(getTableName(), selection, selectionArgs);
        }
        return rowsDeleted;
    }

    public Map<String, Record> getRecordsNotMarkedAsInProgress() {
        final String selection = createDatasetIdAndOperationIdSelection();

        final String[] selectionArgs = {
                String.valueOf(mDatasetId),
                String.valueOf(SyncContract.Records.NOT_IN_PROGRESS) };

        final Cursor result = mDb.query(
                getTableName(),
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        return DBHelpers.runWithCursorOrThrow(result, mCreateRecordSetTask);
    }

    /**
     * Returns the selection for our Pending Records Table matching the dataset, the given number
     * of keys and an operation id.
     *
     * @param numArgs number of arguments in the selection, used for generating selection with the
     *                right number of parameterized arguments
     * @return String representing the selection to get records of this dataset with the provided
     * number of keys
     */
    private String createDatasetIdOpIdAndKeySelection(final int numArgs) {
        final String datasetIdOpIdAndKeySelection = String.format("%s AND (%s = ?)",
                createDatasetIdAndKeySelection(numArgs),
                "operation_id");
        return datasetIdOpIdAndKeySelection;
    }

    /**
     * Returns the sql selection for our Pending Records Table that matches all records tied to the
     * current dataset with a given operation id.
     *
     * @return String representing the selection to get records of this dataset
     */
    private String createDatasetIdAndOperationIdSelection() {
        final String selection = String.format("(%s = ?) AND (%s = ?)",
                getDatasetIdColumnName(),
                "operation_id");
        return selection;
    }

    /**
     * Associates the records referenced by the given keys as in progress for the given operation
     * id.
     *
     * @param keys The keys of the records to update
     * @param opId The operation id to identify the records with
     */
    public void markRecordsAsInProgress(final Collection<String> keys, final int opId) {
        for (Collection<String> partitionedKeys :
                StaticUtils.splitCollection(keys, MAX_KEYS_IN_RECORDS_SQL.getValue())) {
            final String selection = createDatasetIdAndKeySelection(partitionedKeys.size());
            final String[] selectionArgs =
                    ArrayHelpers.concatenate(String[].class,
                            new String[]{String.valueOf(mDatasetId)},
                            partitionedKeys.toArray(new String[partitionedKeys.size()]));

            final ContentValues operationIdRow = createOperationIdRow(opId);
            mDb.update(TABLE_NAME, operationIdRow, selection, selectionArgs);
        }
    }

    static private ContentValues createOperationIdRow(final int opId) {
        final ContentValues values = new ContentValues();
        values.put("operation_id", opId);
        return values;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getValueColumnName() {
        return "record_value";
    }

    @Override
    protected String getDatasetIdColumnName() {
        return DATASET_ID_NAME;
    }

    /**
     * Creates a record row from the given record, not associated with any operation.
     *
     * @param record The record to store in the database
     * @return The values for this row
     */
    @Override
    protected ContentValues createRecordRow(final Record record) {
        ContentValues values = new ContentValues();

        values.put(getDatasetIdColumnName(), mDatasetId);
        values.put("record_key", record.getKey());
        values.put(getValueColumnName(), record.getValue());
        values.put("server_sync_count",
                record.getServerSyncCount() == null ? 0 : record.getServerSyncCount());
        values.put("last_updated_utc_time",
                record.getLastUpdatedTime());
        values.put("is_deleted", record.isIsDeleted());
        values.put("operation_id", SyncContract.Records.NOT_IN_PROGRESS);

        return values;
    }

    /** Creates a record from the cursor, using only the relevant fields for the pending table */
    @Override
    protected Record createRecord(final Cursor cursor) {
        return createRecordImpl(cursor);
    }

    /** Creates a record from the cursor, using only the relevant fields for the pending table */
    public static Record createPendingRecord(final Cursor cursor) {
        return createRecordImpl(cursor);
    }

    private static Record createRecordImpl(final Cursor cursor) {
        Record record = new Record();

        String recordKey = DBHelpers.getString(cursor, "record_key");
        String value = DBHelpers.getString(cursor,
                "record_value");
        int serverSyncCount = DBHelpers.getInt(cursor,
                "server_sync_count");
        String lastUpdatedTime = DBHelpers.getString(cursor,
                "last_updated_utc_time");
        boolean isDeleted = DBHelpers.getBool(cursor, "is_deleted");

        record.setKey(recordKey);
        record.setValue(value);
        record.setServerSyncCount((long) serverSyncCount);
        record.setLastUpdatedTime(lastUpdatedTime);
        record.setIsDeleted(isDeleted);

        return record;
    }

    /**
     * Deletes any records tied to this dataset which are marked as deleted.
     *
     * @return The number of rows deleted
     */
    public int deleteRecordsPendingDeletion() {
        String selection = String.format("%s = ? AND %s = 1",
                PendingRecordsTable.DATASET_ID_NAME,
                "is_deleted");
        String[] selectionArgs = { String.valueOf(mDatasetId) };
        return mDb.delete(TABLE_NAME, selection, selectionArgs);
    }
}
