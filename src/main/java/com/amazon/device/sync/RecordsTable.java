package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.ArrayHelpers;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.EmptyCursorException;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Record;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the records tables.
 * Each instance of this class corresponds to a single dataset.
 */
abstract class RecordsTable {
    /**
     * The setting that controls how many keys will be used with
     * the "where in (...)" statement. If the number of keys is greater,
     * then the bulk operation will be split.
     */
    public static final SettingInteger MAX_KEYS_IN_RECORDS_SQL
            = new SettingInteger(SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.MAX_KEYS_IN_RECORDS_SQL",
            RecordsTable.MAX_KEYS_IN_RECORDS_SQL_DEFAULT);

    /**
     * Default value for {@link #MAX_KEYS_IN_RECORDS_SQL}
     */
    public static final int MAX_KEYS_IN_RECORDS_SQL_DEFAULT = 500;

    // ///////////////////////////////////////////////////////////////////////////
    // members:
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * {@link SQLiteDatabaseWrapper} instance that {@code this} runs SQL on
     */
    protected final SQLiteDatabaseWrapper mDb;

    /**
     * id of the dataset we mediate
     */
    protected final long mDatasetId;

    /**
     * a task that will convert a cursors of records (as taken from the subclasses)
     * into a Map{@code <String, Record>}
     */
    protected final Task<Map<String, Record>, Cursor> mCreateRecordSetTask = new Task<Map<String, Record>, Cursor>() {
        @Override
        public Map<String, Record> execute(Cursor cursor) {
            Map<String, Record> records = new HashMap<String, Record>();
            while(cursor.moveToNext()) {
                final Record record = createRecord(cursor);
                records.put(record.getKey(), record);
            }
            return records;
        }
    };

    // ///////////////////////////////////////////////////////////////////////////
    // constructors:
    // ///////////////////////////////////////////////////////////////////////////
    protected RecordsTable(SQLiteDatabaseWrapper db, long datasetId) {
        Checks.checkNotNull(db, IllegalArgumentException.class,
                "db cannot be null");
        Checks.checkTrue(datasetId > 0, IllegalArgumentException.class,
                "datasetId must be a positive integer");
        mDb = db;
        mDatasetId = datasetId;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // public methods:
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Fetches a Map of {@code Record} objects representing all the records that belong to this dataset
     *
     * @return Map of {@code Record} objects
     */
    public Map<String, Record> getRecords() {
        String selection = getDatasetSelection();
        String[] selectionArgs =  new String[] { String.valueOf(mDatasetId) };

        Cursor result = mDb.query(getTableName(), null /* return columns */, selection,
                selectionArgs, null /* group by */, null /* having */, null /* orderBy */);
        return DBHelpers.runWithCursorOrThrow(result, mCreateRecordSetTask);
    }

    /**
     * gets the record value by its key.
     *
     * @param key
     *            the key of the record.
     * @return a String that holds the record value, may be {@code null}.
     */
    public String getValue(String key) {
        String selection = createDatasetIdAndKeySelection(1);
        String result = DBHelpers.querySingleResult(mDb, getTableName(),
                getValueColumnName(), selection, new String[] { String.valueOf(mDatasetId), key }, null /* orderBy */);
        return result;
    }

    /**
     * Returns the id of the record row with the requested key, or -1L if no
     * such record exists.
     *
     * @param key
     *            the key of the record.
     * @return the id of the record row or -1L if no such record exists.
     */
    public long getId(String key) {
        final String selection = createDatasetIdAndKeySelection(1);
        long ret = SyncDb.NOT_EXIST_ID;
        try {
            final String retVal= DBHelpers.querySingleResultOrThrow(mDb, getTableName(),
                    "_id", selection, new String[] { String.valueOf(mDatasetId), key },
                    null /* orderBy */);
            ret = Long.parseLong(retVal);
        } catch (EmptyCursorException e) {
            // no records in the requested dataset
        }
        return ret;
    }

    /**
     * Determines whether or not a given key exists inside the table
     *
     * @return {@code true} if the table contains {@code key}, otherwise
     *         {@code false}
     */
    public boolean contains(String key) {
        long id = getId(key);
        return SyncDb.isRecordExist(id);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // protected/internal methods:
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * a record row, e.g. a single key-value pair or a full set of fields for one record
     * that is to be inserted
     *
     * @param record Record to be inserted to the db, has key and updated fields
     *
     * @return a {@code ContentValues} object representing the record
     */
    protected abstract ContentValues createRecordRow(Record record);

    /**
     * Creates a record from database row
     *
     * @param cursor
     *            - the cursor from which the record is created, not {@code null}
     * @return the {@code Record} that was created from the {@code cursor}
     */
    protected abstract Record createRecord(Cursor cursor);

    /**
     * returns a {@code String} representing the name of the table
     */
    protected abstract String getTableName();

    /**
     * returns a {@code String} representing the column name in the table that is
     * represents the value of the key
     */
    protected abstract String getValueColumnName();

    /**
     * returns a {@code String} representing the column name in the table that is
     * represents the ID of the dataset row
     */
    protected abstract String getDatasetIdColumnName();

    /**
     * inserts {@code recordRow} into the table if the row for {@code key} doesn't
     * exist for the current dataset, or updates it if the row already exists
     */
    protected long upsertRecordRow(ContentValues recordRow, String key) {
        String selection = createDatasetIdAndKeySelection(1);
        String[] selectionArgs = new String[] { String.valueOf(mDatasetId), key };

        return DBHelpers.upsert(mDb, getTableName(), recordRow, selection, selectionArgs);
    }

    /**
     * deletes a record from the table. Deletion of non-existent key won't
     * return an error - no rows will be deleted.
     *
     * @param keyToDelete
     *            - the key to delete.
     * @return the number of rows affected.
     */
    public int delete(String keyToDelete) {
        String selection = createDatasetIdAndKeySelection(1);
        return mDb.delete(getTableName(), selection, new String[] { String.valueOf(mDatasetId), keyToDelete });
    }

    /**
     * Deletes all records associated with this dataset
     * @return the number of affected rows
     */
    public int deleteAll() {
        String selection = getDatasetSelection();
        return mDb.delete(getTableName(), selection, new String[] {String.valueOf(mDatasetId)});
    }

    /**
     * Deletes bulk of records
     * @return the number of deleted records
     */
    public int bulkDelete(Collection<String> keysToDelete) {
        int result = 0;
        if (keysToDelete.isEmpty()) {
            return result;
        }

        final Collection<Collection<String>> splittedKeys = StaticUtils.splitCollection(
                keysToDelete, MAX_KEYS_IN_RECORDS_SQL.getValue());

        for (Collection<String> someKeys : splittedKeys) {
            final String selection = createDatasetIdAndKeySelection(someKeys.size());

            final String[] selectionArgs = ArrayHelpers.concatenate(String[].class, new String[][] {
                new String[] { String.valueOf(mDatasetId) },
                someKeys.toArray(new String[someKeys.size()])});

            final int affectedRows = mDb.delete(getTableName(), selection, selectionArgs);
            result += affectedRows;
        }
        return result;
    }

    /**
     * returns where clause to select rows with both the datasetId and a specific key.
     * Suitable for upsert/delete etc. of individual records
     * @param keysSize - how many question marks are needed for placeholders in IN
     */
    protected String createDatasetIdAndKeySelection(int keysSize) {
        final String format = "(%s = ?) AND %s IN (%s)";
        return String.format(format,
                getDatasetIdColumnName(),
                "record_key",
                generateINStatementPlaceholders(keysSize));
    }

    /**
     * returns a sequence of question marks that have to be used with IN SQL keyword
     * @param size number of question marks to generate
     * @return string with question marks in form ?,?,? where question marks count is equal to {@code size}
     */
    static String generateINStatementPlaceholders(int size) {
        final StringBuilder result = new StringBuilder(size*2 - 1);
        result.append('?');
        for (int i=1; i < size; i++) {
            result.append(",?");
        }
        return result.toString();
    }

    /**
     * Returns the selection that will include only rows of this dataset
     */
    String getDatasetSelection() {
        return String.format("%s = ?", getDatasetIdColumnName());
    }

}
