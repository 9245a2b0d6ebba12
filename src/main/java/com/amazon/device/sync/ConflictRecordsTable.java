/*
 * Stores the client-side copy of records that conflict with cloud data, each row linked to a
 * snapshot record through snapshot_record_id. It plugs into RecordsTable by overriding the table
 * name, value and dataset-id columns, and the row and Record conversions. upsert adds the snapshot
 * link to the converted row and hands it to the inherited upsertRecordRow. The static drop methods
 * delete conflict rows in batches of bound IDs.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class is responsible for managing conflicted records
 */
class ConflictRecordsTable extends RecordsTable {
    private static final String TABLE_NAME = SyncContract.Records.CONFLICT_TABLE_NAME;

    public ConflictRecordsTable(SQLiteDatabaseWrapper db, long datasetId) {
        super(db, datasetId);
    }

    /**
     * Upsert a conflicted record linked to a snapshot record.
     *
     * @param record             record to be upserted
     * @param snapshotRecordID id of the snapshot record.
     * @return An id of inserted row
     */
    public long upsert(Record record, long snapshotRecordID) {
        ContentValues recordRow = createConflictRow(record, snapshotRecordID);
        // Delegates to the inherited upsertRecordRow, keyed by the record's key, and returns the
        // row id it gives back.
        return upsertRecordRow(recordRow, record.getKey());
    }

    private ContentValues createConflictRow(Record record, long snapshotRecordID) {
        // Starts from the overridden createRecordRow below, which fills the dataset id, key, value
        // and deleted flag. Only the snapshot link is added on top.
        ContentValues contentValues = createRecordRow(record);
        contentValues.put("snapshot_record_id", snapshotRecordID);
        return contentValues;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getValueColumnName() {
        return "record_conflicted_client_value";
    }

    @Override
    protected String getDatasetIdColumnName() {
        // The dataset scope for inherited queries lives in snapshot_dataset_id here, and
        // mDatasetId is written into it.
        return "snapshot_dataset_id";
    }

    @Override
    protected ContentValues createRecordRow(Record record) {
        ContentValues recordRow = new ContentValues();
        recordRow.put(getDatasetIdColumnName(), mDatasetId);
        recordRow.put("record_key", record.getKey());
        recordRow.put(getValueColumnName(), record.getValue());
        recordRow.put("is_deleted", record.isIsDeleted());
        return recordRow;
    }

    @Override
    protected Record createRecord(Cursor cursor) {
        Record record = new Record();

        // Reads back the same key, value and deleted columns that createRecordRow writes;
        // snapshot_record_id is not copied into the Record.
        String key = DBHelpers.getString(cursor, "record_key");
        String value = DBHelpers.getString(cursor, getValueColumnName());
        boolean isDeleted = DBHelpers.getBool(cursor, "is_deleted");

        record.setKey(key);
        record.setValue(value);
        record.setIsDeleted(isDeleted);

        return record;
    }

    /**
     * Drop conflicts that match snapshot record IDs
     */
    public static void dropWithSnapshotRecordIDs(SQLiteDatabaseWrapper db, Collection<Long> snapshotRecordIDs) {
        dropConflicts(db, "snapshot_record_id", snapshotRecordIDs);
    }

    /**
     * Only the IDs are bound as arguments; columnName is formatted straight into the SQL, so
     * callers must pass a real column name.
     */
    public static void dropConflicts(SQLiteDatabaseWrapper db, String columnName, Collection<Long> ids) {
        // An empty collection runs no statement at all, which also avoids building an IN list with
        // no placeholders.
        if (!ids.isEmpty()) {
            List<String> idsStrings = new ArrayList<String>(ids.size());
            for (long id : ids) {
                idsStrings.add(String.valueOf(id));
            }
            // The string IDs are split using the MAX_KEYS_IN_RECORDS_SQL setting, and one DELETE
            // runs per piece. Its IN list has one placeholder per ID, for example three IDs give
            // "snapshot_record_id IN (?,?,?)".
            List<Collection<String>> idsSublists = StaticUtils.splitCollection(idsStrings, MAX_KEYS_IN_RECORDS_SQL.getValue());
            for (Collection<String> idsSublist : idsSublists) {
                String placeholders = generateINStatementPlaceholders(idsSublist.size());
                String whereClause = String.format("%s IN (%s)",
                        columnName,
                        placeholders);
                db.delete(TABLE_NAME, whereClause, idsSublist.toArray(new String[idsSublist.size()]));
            }
        }
    }

    private static String[] generateWhereArgsFromIDs(Collection<Long> snapshotDatasetIDs) {
        String[] whereArgs = new String[snapshotDatasetIDs.size()];
        int ind = 0;
        for (long id : snapshotDatasetIDs) {
            whereArgs[ind++] = String.valueOf(id);
        }
        return whereArgs;
    }
}
