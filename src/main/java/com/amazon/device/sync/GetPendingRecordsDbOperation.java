package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;

import java.util.Collections;
import java.util.Map;

/**
 *  All the database operations which is used to get records that have pending changes.
 */
final class GetPendingRecordsDbOperation {

    private final Context mContext;
    
    private final String mNamespace;
    private final String mDatasetName;
    
    private final int mOperationId;
   
    public GetPendingRecordsDbOperation(Context context, String namespace, String datasetName, int operationId) {
        mContext = context;
        mNamespace = namespace;
        mDatasetName = datasetName;
        mOperationId = operationId;
    }
    
    /**
     * Get a {@link Map} where the key is record key and the value is {@link Record}
     * for the records that have pending changes under the specified namespace and dataset.
     * 
     * @return {@link Map} where the key is record key and the value is {@link Record}
     */
    public Map<String, Record> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);

        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private Map<String, Record> executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            long snapshotDatasetId = SnapshotDatasetsTable.getId(db, mNamespace, namespaceId, mDatasetName);
            long pendingDatasetId = PendingDatasetsTable.getId(db, mNamespace, namespaceId, mDatasetName);

            Map<String, Record> records = getPendingRecords(db, snapshotDatasetId, pendingDatasetId);
                
            db.setTransactionSuccessful();
            
            return records;
        } finally {
            db.endTransaction();
        }
    }

    private Map<String, Record> getPendingRecords(SQLiteDatabaseWrapper db, long snapshotDatasetId, long pendingDatasetId) {
        if (!SyncDb.isDatasetExist(pendingDatasetId)) {            
            return Collections.<String, Record>emptyMap();
        } else {
            PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, pendingDatasetId);
            
            Map<String, Record> pendingRecords = pendingRecordsTable.getRecordsNotMarkedAsInProgress();
            
            if (!pendingRecords.isEmpty()) {
                pendingRecordsTable.markRecordsAsInProgress(pendingRecords.keySet(), mOperationId);
            }
            
            return pendingRecords;
            
        }
    }

}
