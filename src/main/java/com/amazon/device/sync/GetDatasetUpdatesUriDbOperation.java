package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

final class GetDatasetUpdatesUriDbOperation {
    private final Context mContext;

    /**
     * Creates a new get dataset updates uri DB operation.
     *
     * @param context Context.
     */
    public GetDatasetUpdatesUriDbOperation(Context context) {
        mContext = context;
    }

    /**
     * Gets the current directory update uri from the SyncDb.
     */
    public String execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    /**
     * Get the directory update uri in from SyncDb using the provided db.
     *
     * @param db SQLiteDatabaseWrapper instance that will be used for operations.
     * @return directory updates uri from SyncDb
     */
    private String executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            DirectoryTable directoryTable = new DirectoryTable(db);
            String directoryUpdatesUri = directoryTable.getUpdateUri();
            db.setTransactionSuccessful();
            return directoryUpdatesUri;
        } finally {
            db.endTransaction();
        }
    }

}
