package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

import java.util.Map;

/**
 *  All the database operations which is used to get the datasets that need to be downloaded.
 */
final class GetDatasetsThatNeedDownloadDbOperation {
    
    private final Context mContext;    
    private final String mNamespace;
    
    public GetDatasetsThatNeedDownloadDbOperation(Context context, String namespace) {
        mContext = context;
        mNamespace = namespace;
    }
    
    /**
     * Get a {@link Map} where the key is dataset name and the value is {@link Dataset} that need to
     * be downloaded for the specified namespace.
     * 
     * @return {@link Map} where the key is dataset name and the value is {@link Dataset}
     */
    public Map<String, Dataset> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        Map<String, Dataset> datasetsThatNeedDownload;
        try {
            db.beginTransaction();

            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            SnapshotDatasetsTable datasetsTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
            datasetsThatNeedDownload = datasetsTable.getDatasetsThatNeedDownload();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        return datasetsThatNeedDownload;
    }
}
