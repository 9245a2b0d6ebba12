package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Operation that checks whether a dataset is present in the pending datasets table.
 */
class GetSubscriptionStatusOperation {

    private final Context mContext;

    private final String mDatasetName;
    private final String mNamespace;

    GetSubscriptionStatusOperation(Context context, String namespace, String datasetName) {
        mContext = context;
        mNamespace = namespace;
        mDatasetName = datasetName;
    }

    /**
     * Retrieve whether the dataset is present in the pending datasets table.
     */
    public boolean execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private boolean executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            PendingDatasetsTable pendingDatasetTable = new PendingDatasetsTable(db, mNamespace, namespaceId);

            return pendingDatasetTable.contains(mDatasetName);
        } finally {
            db.endTransaction();
        }
    }
}
