/*
 * Reads the directory subscription URI from the sync database: execute opens a connection,
 * executeWithDB reads the value through DirectoryTable inside a transaction, and the connection is
 * closed in a finally block whether or not the read throws.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Performs all the database operations to get directory subscription uri for DirectoryService.
 */
public final class GetDirectorySubscriptionUriDbOperation {

    private final Context mContext;

    public GetDirectorySubscriptionUriDbOperation(Context context) {
        mContext = context;
    }
    
    /**
     * Get directory subscription uri.
     * @return Directory subscription uri.
     */
    public String execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            // The transaction is begun and ended inside executeWithDB, so it has finished before
            // close runs here.
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }
    
    private String executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            DirectoryTable directoryTable = new DirectoryTable(db);
            
            String directorySubscriptionUri = directoryTable.getDirectorySubscriptionUri();

            db.setTransactionSuccessful();

            return directorySubscriptionUri;
        } finally {
            db.endTransaction();
        }
    }
}
