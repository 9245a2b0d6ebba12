/*
 * Claims a bounded batch of pending dataset creations and deletions across all namespaces and
 * groups them by namespace name. createQuery builds one SQL statement that joins each pending
 * dataset to its namespace and, where one exists, to the snapshot row of the same name. The
 * statement keeps only rows with a creation or deletion action that no operation holds yet, and
 * caps the count with a device setting. executeWithDB runs it in a transaction, turns each row
 * into a Dataset with its deleted flag set, and records the pending row ids. It then marks those
 * ids as in progress under this operation id before committing.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whispersync.Dataset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Store/get pending dataset management related data.
 */
final class GetPendingDatasetsFromAllNamespacesDbOperation {

    /**
     * Upper bound on rows fetched per call, read from a device-wide setting when the query is
     * built, with a default of 10; pending datasets beyond it keep their unassigned operation id
     * and can match a later call.
     */
    private static final SettingInteger MAX_DATASETS_IN_UPDATE = 
            new SettingInteger(SettingsNamespace.DeviceGlobal, 
                    "com.amazon.device.sync.MAX_DATASETS_IN_UPDATE", 10);

    private final int mOperationId;

    private final Context mContext;

    public GetPendingDatasetsFromAllNamespacesDbOperation(Context context, int operationId) {
        mContext = context;
        mOperationId = operationId;
    }
    
    public Map<String, Set<Dataset>> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private Map<String, Set<Dataset>> executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            String query = createQuery();

            Cursor cursor = db.rawQuery(query, null);
            
            // It is final because it is filled from inside the cursor task; it collects the
            // pending table _id of each returned row, and exactly that set is marked in progress
            // afterwards.
            final Set<Long> ids = new HashSet<Long>();

            Map<String, Set<Dataset>> datasets = DBHelpers.runWithCursorOrThrow(cursor, 
                    new Task<Map<String, Set<Dataset>>, Cursor>() {

                        @Override
                        public Map<String, Set<Dataset>> execute(Cursor cursor) {
                            Map<String, Set<Dataset>> namespaceToDatasetMap = 
                                    new HashMap<String, Set<Dataset>>();

                            while (cursor.moveToNext()) {
                                ids.add(DBHelpers.getLong(cursor, "_id"));

                                String namespace = DBHelpers.getString(cursor, "namespace");

                                // The snapshot URI columns come from the left outer join, so for a
                                // pending dataset with no snapshot row they are SQL NULL in this
                                // cursor.
                                Dataset dataset = SnapshotDatasetsTable.createDataset(cursor, 
                                        namespace);

                                String pendingActionValue = DBHelpers.getString(cursor,
                                        "pending_action");

                                // Any other action value, which the query limits to creation,
                                // gives isDeleted false.
                                boolean isDeleted = SyncContract.Datasets.PendingAction.DELETION.value().equals(
                                        pendingActionValue);

                                dataset.setIsDeleted(isDeleted);

                                // Sets are created lazily per namespace, so a namespace appears in
                                // the map only if at least one row was returned; an empty result
                                // gives an empty map.
                                Set<Dataset> datasets = namespaceToDatasetMap.get(namespace);

                                if (datasets == null) {
                                    datasets = new HashSet<Dataset>();
                                    namespaceToDatasetMap.put(namespace, datasets);
                                }

                                datasets.add(dataset);
                            }

                            return namespaceToDatasetMap;
                        }

                    });

            // Marking runs after the cursor is consumed but before commit, so the read and the
            // claim commit together; rows marked here no longer pass the operation-id filter of a
            // later query.
            PendingDatasetsTable.markDatsetsInProgress(db, mOperationId, ids);

            db.setTransactionSuccessful();

            return datasets;
        } finally {
            db.endTransaction();
        }
    }

    private String createQuery() {
        String namespaceCol = SyncDb.getNamespaceColumnName("namespace");
        String namespaceId = SyncDb.getNamespaceColumnName("_id");

        String pendingNamespaceId = SyncDb.getPendingDatasetColumnName("namespace_id");
        String pendingDatasetsId = SyncDb.getPendingDatasetColumnName("_id");
        String pendingDatasetName = SyncDb.getPendingDatasetColumnName("dataset_name");
        String pendingPendingAction = SyncDb.getPendingDatasetColumnName("pending_action");
        String pendingOperationId = SyncDb.getPendingDatasetColumnName("operation_id");
        
        
        String snapshotNamespaceId = SyncDb.getSnapshotDatasetColumnName("namespace_id");
        String snapshotDatasetName = SyncDb.getSnapshotDatasetColumnName("dataset_name");
        String snapshotSelfUri = SyncDb.getSnapshotDatasetColumnName("self_uri");
        String snapshotRecordsUri = SyncDb.getSnapshotDatasetColumnName("records_uri");
        String snapshotSubscriptionUri = SyncDb.getSnapshotDatasetColumnName("subscription_uri");
        
        String table = SyncContract.Datasets.PENDING_TABLE_NAME;
        
        String columns = String.format("%s, %s, %s, %s, %s, %s, %s", namespaceCol,
                pendingDatasetName, pendingPendingAction, snapshotSelfUri, snapshotRecordsUri, 
                snapshotSubscriptionUri, pendingDatasetsId);
        
        String innerJoinOnExpression = String.format("%s = %s", namespaceId, pendingNamespaceId);
        String outerPendingSnapshotJoinOnExpression1 = String.format("%s = %s", pendingNamespaceId, snapshotNamespaceId);
        String outerPendingSnapshotJoinOnExpression2 = String.format("%s = %s", pendingDatasetName, snapshotDatasetName);
        String outerPendingSnapshotJoinOnExpression = String.format("(%s AND %s)", outerPendingSnapshotJoinOnExpression1, outerPendingSnapshotJoinOnExpression2);
        
        String innerJoin = join("namespaces", innerJoinOnExpression);
        String outerJoin = join(SyncContract.Datasets.SNAPSHOT_TABLE_NAME, outerPendingSnapshotJoinOnExpression);
        
        // Action values are inlined as quoted string literals, which fits the null argument array
        // passed to rawQuery; together with where2, only unclaimed creation or deletion rows pass.
        String where1 = String.format("(%s = \'%s\' OR %s = \'%s\')", pendingPendingAction, 
                SyncContract.Datasets.PendingAction.CREATION.value(), pendingPendingAction,
                SyncContract.Datasets.PendingAction.DELETION.value());
        // -1 marks datasets not assigned to any operation
        String where2 = String.format("%s = %d", pendingOperationId, SyncContract.Datasets.NOT_IN_PROGRESS);
        
        String where = String.format("%s AND %s", where1, where2);
        
        // Resulting shape: SELECT namespace, dataset name, action, three snapshot URIs and pending
        // _id FROM the pending table INNER JOIN namespaces ON the namespace id LEFT OUTER JOIN the
        // snapshot table ON namespace id and dataset name WHERE the filters LIMIT the setting. The
        // inner join drops pending rows without a namespaces row, and the outer join keeps pending
        // rows without a snapshot row.
        String query = String.format("SELECT %s FROM %s INNER JOIN %s LEFT OUTER JOIN %s WHERE %s LIMIT %d", 
                columns, table, innerJoin, outerJoin, where, MAX_DATASETS_IN_UPDATE.getValue());
        
        return query;
    }

    /**
     * Produces only the "table ON condition" fragment; the join keywords are written in the query
     * template in createQuery.
     */
    private String join(String table, String on) {
        return String.format("%s ON %s", table, on);
    }
}
