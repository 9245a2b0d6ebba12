/*
 * Records the local creation of one dataset in the pending datasets table. Within one transaction
 * it finds or creates the namespace id. If the dataset row already exists, its pending deletion is
 * switched back to no action; otherwise a row pending CREATION is upserted. The database is always
 * closed afterwards.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

import java.util.Collections;

final class CreateDatasetDbOperation {

    private final Context mContext;
    private final SyncableDatasetInfo mDatasetInfo;

    public CreateDatasetDbOperation(Context context, SyncableDatasetInfo datasetInfo) {
        Checks.checkNotNull(context, IllegalArgumentException.class, "Context is required");
        Checks.checkNotNull(datasetInfo, IllegalArgumentException.class, "DatasetInfo is required");
        mContext = context;
        mDatasetInfo = datasetInfo;
    }

    public void execute () {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            executeWithDB(db);
        }
        finally {
            db.close();
        }
    }

    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {

            String namespace = mDatasetInfo.getNamespace();
            String datasetName = mDatasetInfo.getName();

            NamespacesTable namespacesTable = new NamespacesTable(db);
            // The namespace row is created inside the same transaction, so it is rolled back with
            // everything else if a later step throws.
            long namespaceId = namespacesTable.getIdOrCreate(namespace);
            PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, namespace, namespaceId);

            // edge case: in case dataset has being previously deleted, we just need to "un-delete" it
            if (pendingDatasetsTable.contains(datasetName)) {
                // The existing row's pending action goes from DELETION to NONE rather than a new
                // row being created, so the dataset keeps its existing entry.
                pendingDatasetsTable.updatePendingAction(Collections.singletonList(datasetName),
                        SyncContract.Datasets.PendingAction.DELETION, SyncContract.Datasets.PendingAction.NONE);
            }
            // create a dataset record
            else {
                pendingDatasetsTable.upsert(datasetName, SyncContract.Datasets.PendingAction.CREATION);
            }
            // This is reached only when no step threw; otherwise endTransaction rolls back both
            // the namespace and the dataset changes.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
}
