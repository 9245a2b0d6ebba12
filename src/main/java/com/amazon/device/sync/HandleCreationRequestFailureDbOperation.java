/*
 * After a creation request fails, removes the dataset's pending-deletion row from one namespace
 * when no snapshot row exists for that dataset name; if a snapshot row exists, nothing changes.
 * The namespace lookup, the check and the delete run in one transaction, and the connection is
 * closed afterward.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

import java.util.Collections;

class HandleCreationRequestFailureDbOperation {

    private final Context mContext;

    private final String mDatasetName;
    private final String mNamespace;

    public HandleCreationRequestFailureDbOperation(Context context, String namespace, String datasetName) {
        mContext = context;
        mNamespace = namespace;
        mDatasetName = datasetName;
    }

    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);

        try {
            executeWithDB(db);
        } finally {
            db.close();
        }
    }
    
    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            SnapshotDatasetsTable snapshotDatasetTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
            
            // Example: with no snapshot row for the name, only a pending row whose action is
            // deletion is removed; a pending row with the action creation or none stays.
            if (!snapshotDatasetTable.contains(mDatasetName)) {
                PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, mNamespace, 
                        namespaceId);
                    
                pendingDatasetsTable.deleteByNameAndPendingAction(Collections.singleton(mDatasetName), 
                        SyncContract.Datasets.PendingAction.DELETION);
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
}
