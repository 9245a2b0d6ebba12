/*
 * Clears the in-progress flag on every pending dataset and every pending record. It opens the sync
 * database, makes both updates in one transaction and always closes the database. Because they
 * share a transaction, either both flags are cleared or, on an exception, neither is.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * This operation marks all pending records and pending datasets as no longer in progress.
 */
final class CleanupStuckOperationsDBOperation {

    private final Context mContext;

    public CleanupStuckOperationsDBOperation(Context context) {
        mContext = context;
    }

    public void execute() {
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
            PendingDatasetsTable.markAllDatasetsNotInProgress(db);
            PendingRecordsTable.markAllRecordsAsNotInProgress(db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

}
