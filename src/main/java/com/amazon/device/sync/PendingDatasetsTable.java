package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.ArrayHelpers;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for CRUD operations for our Pending Datasets table. This table holds
 * the datasets which have been modified while the client was offline and thus need to be synced
 * back to the server.
 */
class PendingDatasetsTable extends DatasetsTable {
    private static final String TABLE_NAME = SyncContract.Datasets.PENDING_TABLE_NAME;
    private static final String PENDING_ACTION_WHERE_STATEMENT =
            String.format("%s = ?", "pending_action");
    private static final String OPERATION_ID_WHERE_STATEMENT =
            String.format("%s = ?", "operation_id");
    private static final String DATASET_NAME_WHERE_STATEMENT =
            String.format("%s = ?", "dataset_name");

    /**
     * Constructor for this class.
     *
     * @param db The database we'll operate on
     * @param namespace The namespace for the datasets we operate on
     * @param namespaceId The id of that namespace
     */
    public PendingDatasetsTable(final SQLiteDatabaseWrapper db, final String namespace,
            final long namespaceId) {
        super(db, namespace, namespaceId);
    }

    public static long getId(final SQLiteDatabaseWrapper db, final String namespace,
            final long namespaceId, final String datasetName) {
        PendingDatasetsTable datasetsTable = new PendingDatasetsTable(db, namespace,
                namespaceId);
        return datasetsTable.getId(datasetName);
    }

    public static int markAllDatasetsNotInProgress(final SQLiteDatabaseWrapper db) {
        ContentValues values = createOperationIdRow(SyncContract.Datasets.NOT_IN_PROGRESS);
        return db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Inserts a dataset into our Datasets table, returning the row id where the dataset was
     * inserted. If a dataset with that name already exists in the table, the row will be updated
     * to match the provided fields. Note that the pending action will be set to NONE.
     *
     * @param datasetName The name of the dataset to insert
     * @return The row id where this dataset was inserted
     */
    public long upsert(final String datasetName) {
        return upsert(datasetName, SyncContract.Datasets.PendingAction.NONE);
    }

    /**
     * Inserts a dataset into our Datasets table with a specific pending action, returning the row
     * id. If a dataset with that name already exists in the table, the row will be updated
     * to match the provided fields.
     *
     * @param datasetName The name of the dataset to insert
     * @param pendingAction The action we should take in order to sync this dataset with the server
     * @return The rowId where this dataset was inserted
     */
    public long upsert(final String datasetName,
            final SyncContract.Datasets.PendingAction pendingAction) {
        final ContentValues values = createDatasetRow(datasetName, pendingAction);
        final String selection = createNamespaceAndDatasetsWhereSelection(1);
        final String[] selectionArgs = {String.valueOf(mNamespaceId), datasetName};
        return DBHelpers.upsert(mDb, TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Returns the set of datasets which were created offline, to sync with the server at the
     * next synchronization.
     *
     * @return A map of datasetNames to the Dataset instance representation of that dataset
     */
    public Map<String, Dataset> getDatasetsCreatedOffline() {
        return getDatasetsByPendingAction(SyncContract.Datasets.PendingAction.CREATION);
    }

    /**
     * Returns the set of datasets which were deleted while offline, in order to sync with the
     * server at the next synchronization.
     *
     * @return A map of datasetNames to the Dataset instance representation of that dataset
     */
    public Map<String, Dataset> getDatasetsDeletedOffline() {
        return getDatasetsByPendingAction(SyncContract.Datasets.PendingAction.DELETION);
    }

    /**
     * Returns the set of datasets which have the specified pending actions, ordered by attempt
     * count.
     *
     * @param pendingAction The pending action we want to find
     * @return A map of datasetNames to the Dataset instance representation of that dataset
     */
    public Map<String, Dataset> getDatasetsByPendingAction(
            final SyncContract.Datasets.PendingAction ... pendingAction) {
        Checks.checkNotEmpty(pendingAction, IllegalArgumentException.class,
                "pendingAction cannot be null or empty");
        String pendingActionSelection = createPendingActionWhereSelection(pendingAction.length);
        String[] selectionArgs = createNamespaceAndPendingActionSelectionArgs(pendingAction);
        String selection = String.format("%s AND (%s)", NAMESPACE_WHERE_STATEMENT,
                pendingActionSelection);

        final Cursor result = mDb.query(
                TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                "attempt_count");

        return DBHelpers.runWithCursorOrThrow(result, new Task<Map<String, Dataset>, Cursor>() {
            @Override
            public Map<String, Dataset> execute(Cursor cursor) {
                Map<String, Dataset> datasets = new HashMap<>();
                while (cursor.moveToNext()) {
                    String datasetName = DBHelpers.getString(
                            cursor, "dataset_name");
                    String datasetAction = DBHelpers.getString(
                            cursor, "pending_action");

                    final Dataset dataset = createDataset(datasetName, datasetAction);
                    datasets.put(datasetName, dataset);
                }

                return datasets;
            }
        });
    }

    /**
     * Returns the set of dataset names which are currently assigned an operation id, which implies
     * that they are in progress.
     *
     * @return The set of dataset names in progress
     */
    public Set<String> getDatasetNamesInProgress() {
        final String selection = String.format("%s AND (%s != %s)",
                NAMESPACE_WHERE_STATEMENT,
                "operation_id",
                String.valueOf(SyncContract.Datasets.NOT_IN_PROGRESS));
        final String[] selectionArgs = {String.valueOf(mNamespaceId)};

        Cursor result = mDb.query(
                TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        return DBHelpers.runWithCursorOrThrow(result, new Task<Set<String>, Cursor>() {
            @Override
            public Set<String> execute(Cursor cursor) {
                Set<String> datasets = new HashSet<String>();
                while (cursor.moveToNext()) {
                    String datasetName = DBHelpers.getString(
                            cursor, "dataset_name");

                    datasets.add(datasetName);
                }
                return datasets;
            }
        });
    }

    /**
     * Deletes all datsets from the table that include the given pending actions and have names that
     * are contained in the given set.
     *
     * @param datasetNames The names of the datasets to delete
     * @param pendingActions The pending actions the deleted datasets must have
     * @return The number of rows deleted
     */
    public int deleteByNameAndPendingAction(final Collection<String> datasetNames,
            final SyncContract.Datasets.PendingAction ... pendingActions) {
        if (datasetNames == null || datasetNames.isEmpty()
                || pendingActions == null || pendingActions.length == 0) {
            return 0;
        }

        int rowsDeleted = 0;
        String[] namespaceAndPendingActionSelectionArgs =
                createNamespaceAndPendingActionSelectionArgs(pendingActions);

        for (Collection<String> partitionedDatasetNames :
                StaticUtils.splitCollection(datasetNames,
                    MAX_KEYS_IN_DATASETS_SQL.getValue())) {
            String whereClause = String.format("%s = ? AND (%s IN (%s)) AND (%s IN (%s))",
                    "namespace_id",
                    "pending_action",
                    generateINStatementPlaceholders(pendingActions.length),
                    "dataset_name",
                    generateINStatementPlaceholders(partitionedDatasetNames.size()));
            String[] whereArgs =
                    ArrayHelpers.concatenate(String[].class, namespaceAndPendingActionSelectionArgs,
                            partitionedDatasetNames.toArray(
                                    new String[partitionedDatasetNames.size()]));
            int rowsDeletedByQuery = mDb.delete(TABLE_NAME, whereClause,  whereArgs);
            rowsDeleted += rowsDeletedByQuery;
        }
        return rowsDeleted;
    }

    /**
     * Deletes all datsets of this namespace from the table that have names contained in the given
     * set.
     *
     * @param datasetNames The names of the datasets to delete
     * @return The number of rows deleted
     */
    public int deleteByName(final Collection<String> datasetNames) {
        if (datasetNames == null || datasetNames.isEmpty()) {
            return 0;
        }

        int rowsDeleted = 0;
        for (Collection<String> partitionedDatasetNames :
                StaticUtils.splitCollection(datasetNames, MAX_KEYS_IN_DATASETS_SQL.getValue())) {
            String whereClause = String.format("%s = ? AND (%s IN (%s))",
                    "namespace_id",
                    "dataset_name",
                    generateINStatementPlaceholders(partitionedDatasetNames.size()));
            String[] whereArgs = ArrayHelpers.concatenate(
                    String[].class,
                    new String[] { String.valueOf(mNamespaceId)  },
                    partitionedDatasetNames.toArray(new String[partitionedDatasetNames.size()]));
            rowsDeleted += mDb.delete(TABLE_NAME, whereClause,  whereArgs);
        }
        return rowsDeleted;
    }

    /**
     * Marks the datasets associated with the given operation id as no longer in progress.
     *
     * @param operationId The operation id to query for
     * @return The number of rows changed
     */
    public int markDatasetsAsNotInProgressById(final int operationId) {
        final ContentValues values = createOperationIdRow(SyncContract.Datasets.NOT_IN_PROGRESS);
        return mDb.update(
                TABLE_NAME,
                values,
                OPERATION_ID_WHERE_STATEMENT,
                new String[] {String.valueOf(operationId)});
    }

    /**
     * Marks the datasets with the given names as in progress, associated with the given operation
     * id.
     *
     * @param datasetNames The set of dataset names to update
     * @param operationId The operation id that they are in progress for
     * @return The number of rows changed
     */
    public int markDatasetsAsInProgress(final Collection<String> datasetNames, final int operationId) {
        int rowsChanged = 0;
        if (datasetNames != null && !datasetNames.isEmpty()) {
            final ContentValues values = createOperationIdRow(operationId);
            for (Collection<String> partition :
                    StaticUtils.splitCollection(datasetNames, MAX_KEYS_IN_DATASETS_SQL.getValue())) {
                String selection = createNamespaceAndDatasetsWhereSelection(partition.size());
                String[] args = ArrayHelpers.concatenate(
                        String[].class,
                        new String[]{ String.valueOf(mNamespaceId) },
                        partition.toArray(new String[partition.size()]));
                rowsChanged += mDb.update(
                        TABLE_NAME,
                        values,
                        selection,
                        args);
            }
        }

        return rowsChanged;
    }

    /**
     * Updates the given datasets with the new pending action. oldPendingAction is used to provide
     * an extra condition for the update so that this can be an atomic compare and set.
     *
     * @param datasetNames The names of the datasets to update
     * @param oldPendingAction The expected old pending action of these datasets
     * @param newPendingAction The new pending action for these datasets
     * @return The number of rows changed
     */
    public int updatePendingAction(final Collection<String> datasetNames,
            final SyncContract.Datasets.PendingAction oldPendingAction,
            final SyncContract.Datasets.PendingAction newPendingAction) {
        Checks.checkNotNull(datasetNames, IllegalArgumentException.class,
                "datasetNames cannot be null");
        if (datasetNames != null && !datasetNames.isEmpty()) {
            String datasetSelection = createNamespaceAndDatasetsWhereSelection(
                    datasetNames.size());
            String datasetAndActionSelection =
                    String.format("%s AND %s", datasetSelection, PENDING_ACTION_WHERE_STATEMENT);

            String[] args = ArrayHelpers.concatenate(
                    String[].class,
                    new String[]{ String.valueOf(mNamespaceId) },
                    datasetNames.toArray(new String[datasetNames.size()]),
                    new String[] { oldPendingAction.value() });

            final ContentValues values = createPendingActionRow(newPendingAction);

            return mDb.update(
                    TABLE_NAME,
                    values,
                    datasetAndActionSelection,
                    args);
        }

        return 0;
    }

    /**
     * Creates a Dataset instance out of the given name and pending action.
     */
    private Dataset createDataset(final String datasetName,
            final String pendingAction) {
        Dataset dataset = new Dataset();
        dataset.setName(datasetName);
        dataset.setNamespace(mNamespace);

        // If we're deleting the set, set the deleted flag
        boolean isDeletionAction = SyncContract.Datasets.PendingAction.DELETION.value().equals(
                pendingAction);
        dataset.setIsDeleted(isDeletionAction);

        return dataset;
    }

    /**
     * Creates a dataset row with the given dataset name and the given pending action.
     *
     * @param datasetName The name of the dataset
     * @param pendingAction The pending action for the dataset
     * @return The Content Values for this row
     */
    private ContentValues createDatasetRow(final String datasetName,
            SyncContract.Datasets.PendingAction pendingAction) {
        ContentValues values = new ContentValues();
        values.put("dataset_name", datasetName);
        values.put("namespace_id", mNamespaceId);
        values.put("pending_action", pendingAction.value());
        values.put("operation_id", SyncContract.Datasets.NOT_IN_PROGRESS);

        return values;
    }

    /**
     * Creates a row for dataset operation id update use.
     *
     * @param operationId Id of the operation that the datasets are being associated with
     * @return The Content Values for this row
     */
    private static ContentValues createOperationIdRow(int operationId) {
        ContentValues values = new ContentValues();
        values.put("operation_id", operationId);

        return values;
    }

    /**
     * Creates a row for dataset pending action update use.
     *
     * @param pendingAction The new pending action for these datasets
     * @return The Content Values for this row
     */
    private ContentValues createPendingActionRow(
            SyncContract.Datasets.PendingAction pendingAction) {
        ContentValues values = new ContentValues();
        values.put("pending_action", pendingAction.value());

        return values;
    }

    private static String createPendingActionWhereSelection(final int size) {
        // Create our Pending Action selection, ORing them if there's > 1 arg
        StringBuilder deleteStmBuilder = new StringBuilder(PENDING_ACTION_WHERE_STATEMENT);
        for (int i = 1; i < size; i++) {
            deleteStmBuilder.append(" OR ");
            deleteStmBuilder.append(PENDING_ACTION_WHERE_STATEMENT);
        }
        String pendingActionSelection = deleteStmBuilder.toString();
        return pendingActionSelection;
    }

    private String[] createNamespaceAndPendingActionSelectionArgs(final SyncContract.Datasets.PendingAction
            [] pendingAction) {
        String[] selectionArgs = new String[pendingAction.length + 1];
        selectionArgs[0] = String.valueOf(mNamespaceId);
        for (int i = 1; i < pendingAction.length + 1; i++) {
            selectionArgs[i] = pendingAction[i - 1].value();
        }
        return selectionArgs;
    }

    /**
     * Returns the table name for the Pending Datasets Table.
     *
     * @return The name of the Pending Datasets Table
     */
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * This method marks the dataset ids provided as associated with the operation specified in the
     * Pending Datasets table.
     *
     * @param db The database to update
     * @param operationId The id of the operation that these datasets are in progress for
     * @param ids The ids of the datasets
     */
    public static void markDatsetsInProgress(final SQLiteDatabaseWrapper db, final int operationId,
            Set<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<String>(ids.size());
        for (long id : ids) {
            keys.add(String.valueOf(id));
        }

        for (Collection<String> partition : StaticUtils.splitCollection(keys,
                MAX_KEYS_IN_DATASETS_SQL.getValue())) {
            String selection = String.format("%s in (%s)", "_id",
                    generateINStatementPlaceholders(partition.size()));
            ContentValues operationIdRow = createOperationIdRow(operationId);
            db.update(TABLE_NAME, operationIdRow, selection,
                    partition.toArray(new String[partition.size()]));
        }
    }

    /** Increments the retry count for the given dataset name */
    public static void incrementRetryCount(final SQLiteDatabaseWrapper db,
            final String datasetName) {
        int failedAttempts = getFailedAttempts(db, datasetName);
        failedAttempts++;
        final ContentValues values = new ContentValues();
        values.put("attempt_count",
                failedAttempts);
        db.update(TABLE_NAME,
                values,
                DATASET_NAME_WHERE_STATEMENT,
                new String[] { datasetName });
    }

    /** Gets the number of failed attempts to sync a given dataset name */
    private static int getFailedAttempts(final SQLiteDatabaseWrapper db,
            final String datasetName) {
        Cursor c = db.query(TABLE_NAME,
                new String[] {"attempt_count"},
                DATASET_NAME_WHERE_STATEMENT,
                new String[] { datasetName },
                null,
                null,
                null);
        try {
            c.moveToNext();
            return DBHelpers.getInt(c, "attempt_count");
        } finally {
            c.close();
        }
    }
}
