package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Performs all database operations to get flag which indicates whether device is subscribed to 
 * Directory Dataset or not.
 */
public final class GetIsSubscribedToDirectoryDbOperation {

    private final Context mContext;

    public GetIsSubscribedToDirectoryDbOperation(Context context) {
        mContext = context;
    }
    
    /**
     * Get the stored flag string.
     * @return string indicating whether device is subscribed to Directory Dataset.
     */
    public String execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }
    
    private String executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            DirectoryTable directoryTable = new DirectoryTable(db);
            
            String isSubscribedToDirectory = directoryTable.getIsSubscribedToDirectory();

            db.setTransactionSuccessful();

            return isSubscribedToDirectory;
        } finally {
            db.endTransaction();
        }
    }
}
