package com.amazon.dcp.framework;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Utility class to clean up cached files for the application.
 */
public class CacheCleaner {
    private static final String TAG = CacheCleaner.class.toString();

    /**
     * Deletes everything in the cache directory. This includes all subdirectories.
     * 
     * @return True if it succeeded and false otherwise
     */
    public boolean cleanAll() {
        boolean success = true;
        File[] children = getDownloadCacheDirectory().listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (!FileHelpers.recursiveDelete(child)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Deletes and recursively cleans all the sub directories of the cache directory.
     * 
     * @return True if it succeeded and false otherwise
     */
    public boolean cleanSubdirectories() {
        boolean success = true;
        File[] children = getDownloadCacheDirectory().listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (!FileHelpers.recursiveDelete(child)) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Cleans up any failed DownloadManager downloads by issuing a remove call for each one that
     * failed. The failures may have left behind data so this helps to cleanup.
     * 
     * @param manager The {@link DownloadManagerWrapper} that contains a reference to the failed
     *            downloads
     */
    public void deleteFailedDownloads(DownloadManagerWrapper manager) {
        int totalDeleted = 0;
        DownloadManagerWrapper.Query failedOnly = new DownloadManagerWrapper.Query();
        failedOnly.setFilterByStatus(DownloadManager.STATUS_FAILED);

        Cursor failedDownloads = manager.query(failedOnly);
        if (failedDownloads != null) {
            try {
                while (failedDownloads.moveToNext() && !failedDownloads.isAfterLast()) {
                    Log.d(TAG, "Remove failed download ID: "
                            + DBHelpers.getInt(failedDownloads, DownloadManager.COLUMN_ID) + " file: "
                            + DBHelpers.getString(failedDownloads, DownloadManager.COLUMN_LOCAL_FILENAME));
                    totalDeleted += manager.remove(DBHelpers.getInt(failedDownloads, DownloadManager.COLUMN_ID));
                }
            } finally {
                failedDownloads.close();
                Log.d(TAG, "Removed " + totalDeleted + " total failed downloads");
            }
        }
    }

    /**
     * This method is not expected to be used by clients but is overridable to make the class
     * testable.
     * 
     * @return Returns the value of {@link Environment#getDownloadCacheDirectory()}
     */
    File getDownloadCacheDirectory() {
        return Environment.getDownloadCacheDirectory();
    }
}
