package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

final class GetDatasetDbOperation {
    private final Context mContext;
    private final String mNamespace;
    private final String mDatasetName;

    /**
     * Creates a new Get Dataset DB Operation.
     *
     * @param context Context.
     * @param namespace Name of the namespace to which the dataset belongs.
     * @param datasetName Name of the dataset to get.
     */
    public GetDatasetDbOperation(Context context, String namespace, String datasetName) {
        mContext = context;
        mNamespace = namespace;
        mDatasetName = datasetName;
    }

    /**
     * Gets the dataset from the Sync DB.
     * @return return dataset object if found in the DB otherwise return null
     */
    public Dataset execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    /**
     * method for getting dataset from local DB
     * @param db SQLiteDatabaseWrapper
     * @return return dataset object if found in the DB otherwise return null
     */
    private Dataset executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            SnapshotDatasetsTable snapshotDatasetsTable =
                    new SnapshotDatasetsTable(db, mNamespace, namespaceId);

            Dataset dataset = snapshotDatasetsTable.getDataset(mDatasetName);

            db.setTransactionSuccessful();

            return dataset;
        } finally {
            db.endTransaction();
        }
    }
}
