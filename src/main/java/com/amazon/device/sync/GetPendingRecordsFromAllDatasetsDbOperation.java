/*
 * Reads every pending record change that no operation holds yet, across all namespaces and
 * datasets, and nests the result as namespace name to dataset name to a set of records.
 * createQuery builds a SELECT over the namespaces, pending datasets and pending records tables.
 * Its WHERE clause links them by id and keeps only unassigned records whose dataset has the
 * pending action none. executionImpl runs that query inside a transaction and builds the nested
 * map row by row. execute opens the connection and closes it afterward.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.whispersync.Record;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class GetPendingRecordsFromAllDatasetsDbOperation {

    private final Context mContext;

    public GetPendingRecordsFromAllDatasetsDbOperation(Context context) {
        mContext = context;
    }

    public Map<String, Map<String, Set<Record>>> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);

        try {
            return executionImpl(db);
        } finally {
            db.close();
        }
    }

    /**
     * Beginning and ending the transaction here keeps it strictly inside the open and close pair
     * in execute.
     */
    private Map<String, Map<String, Set<Record>>> executionImpl(SQLiteDatabaseWrapper db) {
        db.beginTransaction();

        try {
            String query = createQuery();

            Cursor cursor = db.rawQuery(query, null);
            
            final Set<Long> ids = new HashSet<Long>();
            
            Map<String, Map<String, Set<Record>>> namespaceToDatasetMap = DBHelpers
                    .runWithCursorOrThrow(cursor,
                            new Task<Map<String, Map<String, Set<Record>>>, Cursor>() {

                                @Override
                                public Map<String, Map<String, Set<Record>>> execute(Cursor cursor) {
                                    Map<String, Map<String, Set<Record>>> namespaceToDatasetMap = new HashMap<String, Map<String, Set<Record>>>();

                                    while (cursor.moveToNext()) {
                                        ids.add(DBHelpers.getLong(cursor, "_id"));
                                        
                                        String namespace = DBHelpers.getString(cursor, "namespace");

                                        String datasetName = DBHelpers.getString(cursor, "dataset_name");

                                        // createPendingRecord reads from the same cursor, so it
                                        // sees only the eight columns that createQuery selects.
                                        Record record = PendingRecordsTable.createPendingRecord(
                                                cursor);

                                        // Maps are created lazily at both levels, so only
                                        // namespaces and datasets with at least one returned row
                                        // appear; an empty result gives an empty outer map.
                                        Map<String, Set<Record>> datasetToRecordMap = namespaceToDatasetMap
                                                .get(namespace);

                                        if (datasetToRecordMap == null) {
                                            datasetToRecordMap = new HashMap<String, Set<Record>>();
                                            namespaceToDatasetMap.put(namespace, datasetToRecordMap);
                                        }

                                        Set<Record> records = datasetToRecordMap.get(datasetName);

                                        if (records == null) {
                                            records = new HashSet<Record>();
                                            datasetToRecordMap.put(datasetName, records);
                                        }

                                        // Records of the same namespace and dataset share one
                                        // HashSet, so the row order of the query is not kept.
                                        records.add(record);
                                    }

                                    return namespaceToDatasetMap;
                                }

                            });

            db.setTransactionSuccessful();

            return namespaceToDatasetMap;
        } finally {
            db.endTransaction();
        }
    }

    private String createQuery() {
        // Listing three tables separated by commas forms a cross join; the first two WHERE terms
        // narrow it to rows linked by namespace id and by pending dataset id.
        String tables = String.format("%s, %s, %s", "namespaces",
                SyncContract.Datasets.PENDING_TABLE_NAME, SyncContract.Records.PENDING_TABLE_NAME);

        String namespaceCol = SyncDb.getNamespaceColumnName("namespace");
        String namespaceId = SyncDb.getNamespaceColumnName("_id");
        String pendingNamespaceId = SyncDb
                .getPendingDatasetColumnName("namespace_id");
        String pendingDatasetName = SyncDb
                .getPendingDatasetColumnName("dataset_name");
        String pendingDatasetId = SyncDb.getPendingDatasetColumnName("_id");
        String pendingPendingAction = SyncDb
                .getPendingDatasetColumnName("pending_action");

        String pendingRecordId = SyncDb.getPendingRecordColumnName("_id");
        String pendingRecordPendingDatasetId = SyncDb
                .getPendingRecordColumnName("pending_dataset_id");
        String pendingRecordKey = SyncDb.getPendingRecordColumnName("record_key");
        String pendingRecordValue = SyncDb
                .getPendingRecordColumnName("record_value");
        String pendingServerSyncCount = SyncDb
                .getPendingRecordColumnName("server_sync_count");
        String pendingLastUpdateTime = SyncDb
                .getPendingRecordColumnName("last_updated_utc_time");
        String pendingIsDeleted = SyncDb
                .getPendingRecordColumnName("is_deleted");
        String pendingOperationId = SyncDb
                .getPendingRecordColumnName("operation_id");

        // namespace, dataset_name and _id are read back by name in executionImpl, so changing
        // these selected columns means changing those lookups too.
        String columns = String.format("%s, %s, %s, %s, %s, %s, %s, %s", namespaceCol,
                pendingDatasetName, pendingRecordKey, pendingRecordValue, pendingServerSyncCount,
                pendingLastUpdateTime, pendingIsDeleted, pendingRecordId);

        String where1 = String.format("%s = %s", namespaceId, pendingNamespaceId);
        String where2 = String.format("%s = %s", pendingDatasetId, pendingRecordPendingDatasetId);
        // -1 marks records not assigned to any operation
        String where3 = String.format("%s = %s", pendingOperationId, SyncContract.Records.NOT_IN_PROGRESS);
        // Only records whose parent dataset has the pending action none are returned; records
        // under a dataset pending creation or deletion are left out of this read.
        String where4 = String.format("%s = \'%s\'", pendingPendingAction,
                SyncContract.Datasets.PendingAction.NONE.value());
        String where = String.format("%s AND %s AND %s AND %s", where1, where2, where3, where4);

        // No LIMIT is applied, unlike the dataset batch query, so every matching record is
        // returned in one call.
        String query = String.format("SELECT %s FROM %s WHERE %s", columns, tables, where);

        return query;
    }
}
