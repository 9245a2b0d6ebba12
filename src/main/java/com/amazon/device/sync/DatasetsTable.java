/*
 * Base for tables of datasets scoped to a single namespace id; subclasses supply only the table
 * name. Every lookup, count and delete binds the namespace id first, then the dataset names. Its
 * WHERE clause comes from a two-step template: the namespace pattern is filled with a chain of
 * OR-joined dataset_name tests, one per name.
 */
package com.amazon.device.sync;

import android.database.Cursor;

import com.amazon.dcp.framework.ArrayHelpers;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.EmptyCursorException;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class DatasetsTable {

    public static final int MAX_KEYS_IN_DATASETS_SQL_DEFAULT = 500;
    public static final SettingInteger MAX_KEYS_IN_DATASETS_SQL = new SettingInteger(SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.MAX_KEYS_IN_DATASETS_SQL",
            MAX_KEYS_IN_DATASETS_SQL_DEFAULT);

    /**
     * The doubled %% survives the first format, so this becomes the template "(namespace_id = ?
     * AND (%s))". createNamespaceAndDatasetsWhereSelection fills it in later.
     */
    protected static final String NAMESPACE_SELECTION_PATTERN = String.format("(%s = ? AND (%%s))",
            "namespace_id");

    protected static final String NAMESPACE_WHERE_STATEMENT = String.format("%s = ?",
            "namespace_id");

    protected static final String DATASET_WHERE_STATEMENT = String.format("%s = ?",
            "dataset_name");

    protected final SQLiteDatabaseWrapper mDb;
    protected final String mNamespace;
    protected final long mNamespaceId;

    protected DatasetsTable(SQLiteDatabaseWrapper db, String namespace, long namespaceId) {

        Checks.checkNotNull(db, IllegalArgumentException.class, "db cannot be null");
        Checks.checkNotNull(db, IllegalArgumentException.class, "namespace cannot be null");
        // The namespace id must be strictly positive, so zero and negative values are rejected.
        Checks.checkTrue(namespaceId > 0, IllegalArgumentException.class, "namespaceId cannot be -1");

        mDb = db;
        mNamespace = namespace;
        mNamespaceId = namespaceId;
    }

    protected abstract String getTableName();

    /**
     * Returns the dataset id or {@code -1} if dataset is not found
     */
    public long getId(String datasetName) {
        // Builds one dataset term for one name; the bound arguments are the namespace id, then the
        // name.
        final String selection = createNamespaceAndDatasetsWhereSelection(1);
        long id = SyncDb.NOT_EXIST_ID;

        try {
            // EmptyCursorException, thrown when no row matches, is caught below and leaves id at
            // SyncDb.NOT_EXIST_ID.
            String retVal = DBHelpers.querySingleResultOrThrow(mDb,
                    getTableName(),
                    "_id",
                    selection,
                    new String[]{String.valueOf(mNamespaceId), datasetName},
                    null);

            // The _id column comes back as a string and is parsed to a long.
            id = Long.parseLong(retVal);
        } catch (EmptyCursorException e) {
            // returning -1 to indicate that dataset is not found
        }

        return id;
    }

    /**
     * Gets ids for supplied dataset names. Returns map consisting of dataset name -> id
     */
    public Map<String, Long> getDatasetsIDs(final Set<String> datasets) {

        // One OR term per name, and the arguments are the namespace id followed by the names in
        // set order. Order does not matter because the terms are ORed. Names with no row are
        // simply absent from the returned map.
        final String whereStatement = createNamespaceAndDatasetsWhereSelection(datasets.size());

        String[] whereArgs = ArrayHelpers.concatenate(String[].class,
                new String[] {String.valueOf(mNamespaceId)},
                datasets.toArray(new String[datasets.size()]));

        final Cursor cursor = mDb.query(getTableName(),
                new String[] {"_id", "dataset_name"},
                whereStatement,
                whereArgs,
                null,
                null,
                null,
                null);

        return DBHelpers.runWithCursorOrThrow(cursor, new Task<Map<String,Long>, Cursor>() {

            @Override
            public Map<String, Long> execute(Cursor ignored) {

                Map<String, Long> result = new HashMap<String, Long>();

                while (cursor.moveToNext()) {
                    result.put(DBHelpers.getString(cursor, "dataset_name"),
                            DBHelpers.getLong(cursor, "_id"));
                }

                return result;

            }
        });
    }

    /**
     * Returns {@code true} if dataset exists in database, {@code false} otherwise.
     */
    public boolean contains(String datasetName) {
        final String selection = createNamespaceAndDatasetsWhereSelection(1);

        // A null column list selects all columns; only the row count is used.
        final Cursor cursor = mDb.query(getTableName(),
                null,
                selection,
                new String[] {String.valueOf(mNamespaceId), datasetName},
                null, null, null);

        return DBHelpers.runWithCursorOrThrow(cursor, new Task<Boolean, Cursor>() {
            @Override
            public Boolean execute(Cursor ignored) {
                return cursor.getCount() > 0;
            }
        });
    }

    protected String createNamespaceAndDatasetsWhereSelection(int size) {
        String datasetsWhereStatement = createDatasetsWhereSelection(size);
        return String.format(NAMESPACE_SELECTION_PATTERN, datasetsWhereStatement);
    }

    private String createDatasetsWhereSelection(int size) {
        final StringBuilder deleteStmBuilder = new StringBuilder(DATASET_WHERE_STATEMENT);
        // The loop starts at 1, so a size of 0 or 1 gives a single term. For 3 it gives
        // "dataset_name = ? OR dataset_name = ? OR dataset_name = ?".
        for (int i = 1; i < size; i++) {
            deleteStmBuilder.append(" OR ").append(DATASET_WHERE_STATEMENT);
        }
        return deleteStmBuilder.toString();
    }

    public int bulkDelete(String... deletedDatasetNames) {
        int rowsDeleted = 0;
        // A null or empty argument list runs no statement and returns 0.
        if (deletedDatasetNames != null && deletedDatasetNames.length != 0) {
            String deleteStatement = createNamespaceAndDatasetsWhereSelection(deletedDatasetNames.length);
            String[] args = ArrayHelpers.concatenate(String[].class,
                    new String[] {String.valueOf(mNamespaceId)},
                    deletedDatasetNames);
            // Returns the number of rows deleted in this namespace; names that have no row do not
            // add to it.
            rowsDeleted = mDb.delete(getTableName(), deleteStatement, args);
        }
        return rowsDeleted;
    }

    public int delete(String deletedDataset) {
        return bulkDelete(deletedDataset);
    }

    static String generateINStatementPlaceholders(int size) {
        // The capacity 2*size-1 is the exact length, for example 5 for "?,?,?" when size is 3. A
        // size below 1 would give a negative capacity, so callers need at least one item.
        StringBuilder builder = new StringBuilder(size * 2 -1);
        builder.append('?');
        for (int i = 1; i < size; i++) {
            builder.append(",?");
        }
        return builder.toString();
    }
}
