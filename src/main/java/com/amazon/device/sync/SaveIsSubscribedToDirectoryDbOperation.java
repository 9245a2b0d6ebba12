/*
 * Opens the sync database and, in one transaction, sets the directory subscription status to the
 * fixed value "SUBSCRIBED"; the database is closed even when the update throws.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Saves the subscribed to directory status to the database.
 *
 */
final class SaveIsSubscribedToDirectoryDbOperation {

    private final Context mContext;

    public SaveIsSubscribedToDirectoryDbOperation(Context context) {
        mContext = context;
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
            DirectoryTable directoryTable = new DirectoryTable(db);
            directoryTable.updateIsSubscribedToDirectory(
                    "SUBSCRIBED");

            // Marked successful only after the update returns, just before endTransaction in the
            // finally block.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
