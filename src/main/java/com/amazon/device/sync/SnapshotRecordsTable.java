package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot counterpart of the records table, holding the records of a snapshot dataset in a separate table.
 */
final class SnapshotRecordsTable extends RecordsTable {

    private static final String TABLE_NAME = SyncContract.Records.SNAPSHOT_TABLE_NAME;
    private static final String DATASET_ID_NAME = "snapshot_dataset_id";

    public SnapshotRecordsTable(SQLiteDatabaseWrapper db, long datasetId) {
        super(db, datasetId);
    }

    /**
     * Update an existing record or insert a new one using the natural key.
     */
    public long upsert(Record record) {
        ContentValues contentValues = createRecordRow(record);
        return upsertRecordRow(contentValues, record.getKey());
    }

    /**
     * Update multiple records in a batch. If the records don't exist in the table yet, it will insert them.
     * <p/>
     * Returns the IDs for the inserted or updated records.
     */
    public Map<String, Long> bulkUpsert(Collection<Record> records) {
        // Maps each record key to the id of its row.
        Map<String, Long> keyToIdMap = new HashMap<>();

        // record the id of each upserted record.
        for (Record record : records) {
            long id = upsert(record);
            keyToIdMap.put(record.getKey(), id);
        }

        return keyToIdMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ContentValues createRecordRow(Record record) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(getDatasetIdColumnName(), mDatasetId);
        contentValues.put("record_key", record.getKey());
        contentValues.put(getValueColumnName(), record.getValue());
        contentValues.put("server_sync_count", record.getServerSyncCount());
        contentValues.put("is_deleted", record.isIsDeleted());

        return contentValues;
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

    @Override
    protected Record createRecord(Cursor cursor) {
        Record record = new Record();

        String recordKey = DBHelpers.getString(cursor, "record_key");
        String recordValue = DBHelpers.getString(cursor, getValueColumnName());
        int serverSyncCount = DBHelpers.getInt(cursor, "server_sync_count");
        boolean isDeleted = DBHelpers.getBool(cursor, "is_deleted");

        record.setKey(recordKey);
        record.setValue(recordValue);
        record.setServerSyncCount((long) serverSyncCount);
        record.setIsDeleted(isDeleted);

        return record;
    }
}
