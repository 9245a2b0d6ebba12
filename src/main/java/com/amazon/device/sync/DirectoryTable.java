package com.amazon.device.sync;

import android.content.ContentValues;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

final class DirectoryTable {
    final static int DIRECTORY_PK_ID = 1;

    private final SQLiteDatabaseWrapper mDb;

    /**
     * Creates a new DirectoryTable object.
     *
     * @param db SQLiteDatabaseWrapper instance to be used for operations.
     */
    DirectoryTable(SQLiteDatabaseWrapper db) {
        mDb = db;
    }

    /**
     * Retrieves update uri value from DirectoryTable.
     *
     * @return Update uri value.
     */
    public String getUpdateUri() {
        return DBHelpers.querySingleResult(
                mDb,
                "directory",
                "datasets_update_uri",
                String.format("%s = ?",
                        "_id"),
                new String[] {
                        String.valueOf(DIRECTORY_PK_ID)
                });
    }

    /**
     * Retrieves is subscribed to directory flag value from DirectoryTable.
     *
     * @return Flag value.
     */
    public String getIsSubscribedToDirectory() {
        return DBHelpers.querySingleResult(
                mDb,
                "directory",
                "is_subscribed_to_directory",
                String.format("%s = ?",
                        "_id"),
                new String[] {String.valueOf(DIRECTORY_PK_ID)});
    }

    /**
     * Retrieves directory subscription uri value from DirectoryTable.
     *
     * @return Directory subscription uri value.
     */
    public String getDirectorySubscriptionUri() {
        return DBHelpers.querySingleResult(
                mDb,
                "directory",
                "directory_subscription_uri",
                String.format("%s = ?",
                        "_id"),
                new String[] {
                        String.valueOf(DIRECTORY_PK_ID)
                });
    }

    /**
     * Updates update uri value from DirectoryTable.
     *
     * @param uri New update uri value.
     */
    public void updateDatasetsUpdateUri(String uri) {
        ContentValues values = new ContentValues();
        values.put("datasets_update_uri", uri);
        values.put("_id", DIRECTORY_PK_ID);

        DBHelpers.upsert(
                mDb,
                "directory",
                values,
                String.format("%s = ?", "_id"),
                new String[] {
                        String.valueOf(DIRECTORY_PK_ID)
                });
    }

    /**
     * Updates is subscribed to directory flag value from DirectoryTable.
     *
     * @param isSubscribedToDirectory New isSubscribedToDirectory value.
     */
    public void updateIsSubscribedToDirectory(String isSubscribedToDirectory) {
        ContentValues values = new ContentValues();
        values.put("is_subscribed_to_directory",
                isSubscribedToDirectory);
        values.put("_id", DIRECTORY_PK_ID);

        DBHelpers.upsert(
                mDb,
                "directory",
                values,
                String.format("%s = ?", "_id"),
                new String[] {
                        String.valueOf(DIRECTORY_PK_ID)
                });
    }

    /**
     * Updates update uri values from DirectoryTable.
     *
     * @param datasetsUpdateUri New update uri value.
     * @param directorySubscriptionUri New directory subscription uri value.
     */
    public void updateDirectoryUri(String datasetsUpdateUri,
            String directorySubscriptionUri) {
        // update the directory uris
        ContentValues values = new ContentValues();
        values.put("datasets_update_uri",
                datasetsUpdateUri);
        values.put("directory_subscription_uri",
                directorySubscriptionUri);
        values.put("_id", DIRECTORY_PK_ID);
        DBHelpers.upsert(
                mDb,
                "directory",
                values,
                String.format("%s = ?", "_id"),
                new String[] {String.valueOf(DIRECTORY_PK_ID)});
    }
}
