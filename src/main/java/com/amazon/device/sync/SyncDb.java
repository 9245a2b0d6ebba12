/*
 * Opens the single SQLite file "SyncStorage.db" through one lazily created, process-wide DBHelper
 * and defines its schema. On a new file, onCreate builds the directory, namespaces, two dataset
 * tables and three record tables in one pass. On an older file, onUpgrade applies each step in
 * order up to version 8. Each time the helper opens the database, onOpen turns on foreign keys, so
 * cascading deletes reach from namespaces down through datasets to records. Static helpers provide
 * the -1 "does not exist" id check and table-qualified column names for joins, and reset drops the
 * shared helper so the next call builds a new one.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.RefCountedSQLiteOpenHelper;
import com.amazon.dcp.framework.SQLTable;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents database schema descriptions for allowing storage and synchronization of
 * records belongs to a dataset in the Sync Local Database (SynDB).
 *
 * This class generates in-memory entity descriptions for the durable structured storage that will
 * contain the pending operations on records of a dataset and for the snapshot of the last known
 * state of those records.
 *
 */
public final class SyncDb {
    private static final String TAG = SyncDb.class.getName();

    /**
     * Used both as the helper's database name and to resolve mDbFile, so both refer to the same
     * file.
     */
    private static final String DB_NAME = "SyncStorage.db";

    /**
     * The T and Z are quoted literals, so they appear as-is in the text; the pattern itself does
     * not select a time zone.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * An id that marks "no row"; the is*Exist helpers treat every other value as existing, 0
     * included.
     */
    static final long NOT_EXIST_ID = -1;

    /*
     * Database version 2 adds the is_subscribed_to_directory column in the accounts table.
     *
     * Database version 3 adds the is_deleted column to the snapshot records table.
     *
     * Database version 4 renames the accounts table to directory, keeps a single directory row
     * and upgrades the namespaces table.
     *
     * Database version 5 adds the needs_download column to the snapshot datasets table.
     *
     * Database version 6 upgrades the snapshot datasets table.
     *
     * Database version 7 adds the directory_subscription_uri column in the directory table.
     *
     * Database version 8 adds the 'is_subscribed_to_dataset' column to the snapshot datasets table.
     */
    private static final int DATABASE_VERSION_1 = 1;
    private static final int DATABASE_VERSION_2 = 2;
    private static final int DATABASE_VERSION_3 = 3;
    private static final int DATABASE_VERSION_4 = 4;
    private static final int DATABASE_VERSION_5 = 5;
    private static final int DATABASE_VERSION_6 = 6;
    private static final int DATABASE_VERSION_7 = 7;
    private static final int DATABASE_VERSION_8 = 8;
    /**
     * Passed to the helper as the target version; raising it needs a matching step in onUpgrade
     * and a matching table definition for new installs.
     */
    private static final int DATABASE_VERSION = DATABASE_VERSION_8;

    /**
     * Provides a database factory for creating connections to the SyncStorage DB.
     */

    public static SQLiteDatabaseWrapper open(Context context) {
        return DBHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Only clears the cached helper; the next open or getDbFile call builds a new one from the
     * context it is given.
     */
    public static void reset() {
        DBHelper.reset();
    }

    static File getDbFile(Context context) {
        return DBHelper.getInstance(context).getDbFile();
    }

    /**
     * For example, an id of 0 counts as existing, while only -1 does not.
     */
    static boolean isDatasetExist(long datasetId) {
        return datasetId != NOT_EXIST_ID;
    }

    static boolean isNamespaceExist(long namespaceId) {
        return namespaceId != NOT_EXIST_ID;
    }

    static boolean isRecordExist(long recordId) {
        return recordId != NOT_EXIST_ID;
    }

    /**
     * Qualifies a column so joins can tell apart the _id columns found in several tables; for
     * example, "_id" becomes "namespaces._id".
     */
    static String getNamespaceColumnName(String columnName) {
        return String.format("%s.%s", SyncContract.Namespaces.TABLE_NAME, columnName);
    }

    /**
     * For example, "dataset_name" becomes "pending_datasets.dataset_name".
     */
    static String getPendingDatasetColumnName(String columnName) {
        return String.format("%s.%s", SyncContract.Datasets.PENDING_TABLE_NAME, columnName);
    }

    static String getSnapshotDatasetColumnName(String columnName) {
        return String.format("%s.%s", SyncContract.Datasets.SNAPSHOT_TABLE_NAME, columnName);
    }

    static String getPendingRecordColumnName(String columnName) {
        return String.format("%s.%s", SyncContract.Records.PENDING_TABLE_NAME, columnName);
    }

    /**
     * Provides a database instance helper for creating a new Sync database.
     */
    private static final class DBHelper extends RefCountedSQLiteOpenHelper {

        /**
         * Passes a null cursor factory to the base helper; mDbFile is resolved once, here, from
         * the same database name.
         */
        private DBHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
            mDbFile = context.getDatabasePath(DB_NAME);
        }

        /**
         * The first caller's application context is kept for the life of the helper rather than
         * the caller's own context; contexts passed in later calls are ignored until reset runs.
         */
        public static synchronized DBHelper getInstance(Context context) {
            if (sDbHelper == null) {
                sDbHelper = new DBHelper(context.getApplicationContext());
            }
            return sDbHelper;
        }

        public File getDbFile() {
            return mDbFile;
        }

        @Override
        public void onCreate(SQLiteDatabaseWrapper db) {
            Log.i(TAG, String.format("Creating Sync DB version %d", DATABASE_VERSION));

            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion) {
            Log.i(TAG, String.format("Upgrading Sync DB version from %d => %d.", oldVersion, newVersion));

            // For each upgrade, call the upgradeDbToV* method at each version step
            int version = oldVersion;
            if (version == DATABASE_VERSION_1) {
                upgradeDbToV2(db);
                version++;
            }

            if (version == DATABASE_VERSION_2) {
                upgradeDbToV3(db);
                version++;
            }

            if (version == DATABASE_VERSION_3) {
                upgradeDbToV4(db);
                version++;
            }

            if (version == DATABASE_VERSION_4) {
                upgradeDbToV5(db);
                version++;
            }

            if (version == DATABASE_VERSION_5) {
                upgradeDbToV6(db);
                version++;
            }

            if (version == DATABASE_VERSION_6) {
                upgradeDbToV7(db);
                version++;
            }

            // the version 6 step rebuilds snapshot_datasets with the current columns, this one included
            if (version == DATABASE_VERSION_7 && oldVersion > DATABASE_VERSION_5) {
                upgradeDbToV8(db);
            }

        }

        @Override
        public void onOpen(SQLiteDatabaseWrapper db) {
            super.onOpen(db);

            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        private void createTables(SQLiteDatabaseWrapper db) {
            // Stays false if any table fails, and the finally block then deletes the file. Because
            // there is no catch, the exception still reaches the caller after the delete.
            boolean success = false;
            try {
                List<SQLTable> tables = new ArrayList<SQLTable>();

                tables.add(defineDirectoryTable());
                tables.add(defineNamespacesTable());
                tables.addAll(defineDatasetsTables());
                tables.addAll(defineRecordsTables());

                // Tables are listed with parents first: directory, namespaces, then the dataset
                // tables, then snapshot, pending and conflict records.
                SQLTable.createTablesInDB(db, tables);
                success = true;
                Log.i(TAG, "Created tables for version 8");
            } finally {
                if (!success) {
                    // delete SyncDb file if creating the tables failed
                    boolean deleted = mDbFile.delete();
                    Log.e(TAG, "Failed creating tables in SyncDB. Attempt to delete SyncDB " + (deleted ? "succeeded" : "failed"));
                }
            }
        }

        /**
         * At version 1 the directory data still lives in the accounts table, so the column is
         * added there, and the version 4 step carries it across when it renames the table.
         */
        private void upgradeDbToV2(SQLiteDatabaseWrapper db) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NULL;", SyncContract.Accounts.TABLE_NAME, SyncContract.Accounts.IS_SUBSCRIBED_TO_DIRECTORY));
            Log.i(TAG, "Upgraded tables to version 2");

        }

        /**
         * DEFAULT 0 makes every snapshot record that already exists read as not deleted.
         */
        private void upgradeDbToV3(SQLiteDatabaseWrapper db) {

            // update snapshot_records table
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", SyncContract.Records.SNAPSHOT_TABLE_NAME, SyncContract.Records.DELETED));
            Log.i(TAG, "Upgraded tables to version 3");
        }

        private void upgradeDbToV4(SQLiteDatabaseWrapper db) {
            // Rename accounts table to directory, and keep only its first row
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", SyncContract.Accounts.TABLE_NAME, SyncContract.Directory.TABLE_NAME));
            // Keeps only the row with the lowest _id; for example, ids 3, 5 and 9 leave only 3. On
            // an empty table MIN is NULL, so the comparison matches no row.
            db.execSQL(String.format("DELETE FROM %s WHERE %s > (select MIN(%s) FROM %s);", SyncContract.Directory.TABLE_NAME, SyncContract.Directory.ID, SyncContract.Directory.ID, SyncContract.Directory.TABLE_NAME));
            // Sets the surviving row's id to 1, so the directory row always has a fixed id; on an
            // empty table this updates nothing.
            db.execSQL(String.format("UPDATE %s SET %s = 1;", SyncContract.Directory.TABLE_NAME, SyncContract.Directory.ID));

            // Brings namespaces in line with the current defineNamespacesTable definition.
            DBHelpers.upgradeTable(db, defineNamespacesTable());

            Log.i(TAG, "Upgraded tables to version 4");
        }

        private void upgradeDbToV5(SQLiteDatabaseWrapper db) {
            // SQLite needs a non-null default to add a NOT NULL column, so every dataset that
            // already exists starts at 1; the CHECK limits later values to 0 or 1.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 1 CHECK (%s BETWEEN 0 AND 1)",
                    SyncContract.Datasets.SNAPSHOT_TABLE_NAME,
                    SyncContract.Datasets.NEEDS_DOWNLOAD,
                    SyncContract.Datasets.NEEDS_DOWNLOAD));

            Log.i(TAG, "Upgraded tables to version 5");
        }

        private void upgradeDbToV6(SQLiteDatabaseWrapper db) {
            // Uses the current snapshot datasets definition, which already includes the column
            // that version 8 adds; that is why onUpgrade skips the v8 step after this one.
            DBHelpers.upgradeTable(db, defineSnapshotDatasetsTable());

            Log.i(TAG, "Upgraded tables to version 6");
        }

        private void upgradeDbToV7(SQLiteDatabaseWrapper db) {
            // Rows that already exist get NULL for the new column.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NULL;",
                    SyncContract.Directory.TABLE_NAME,
                    SyncContract.Directory.DIRECTORY_SUBSCRIPTION_URI));

            Log.i(TAG, "Upgraded tables to version 7");
        }

        private void upgradeDbToV8(SQLiteDatabaseWrapper db) {
            // Runs only when the version 6 step did not run in the same upgrade; otherwise the
            // column would already exist and ALTER TABLE would fail.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NULL;",
                    SyncContract.Datasets.SNAPSHOT_TABLE_NAME,
                    SyncContract.Datasets.IS_SUBSCRIBED_TO_DATASET));

            Log.i(TAG, "Upgraded tables to version 8");
        }

        /**
         * Includes every column added to the directory table by the version 2 and version 7 steps,
         * so new installs match upgraded ones.
         */
        private SQLTable defineDirectoryTable() {
            return new SQLTable(SyncContract.Directory.TABLE_NAME)
                    .addColumn(SyncContract.Directory.ID, "INTEGER PRIMARY KEY")
                    .addColumn(SyncContract.Directory.DATASETS_UPDATE_URI, "TEXT NULL")
                    .addColumn(SyncContract.Directory.IS_SUBSCRIBED_TO_DIRECTORY, "TEXT NULL")
                    .addColumn(SyncContract.Directory.DIRECTORY_SUBSCRIPTION_URI, "TEXT NULL");
        }

        /**
         * Also passed to DBHelpers.upgradeTable by the version 4 step, so editing it changes what
         * that step produces for files older than version 4.
         */
        private SQLTable defineNamespacesTable() {
            return new SQLTable(SyncContract.Namespaces.TABLE_NAME)
                    .addColumn(SyncContract.Namespaces.ID, "INTEGER PRIMARY KEY")
                    .addColumn(SyncContract.Namespaces.NAMESPACE, "TEXT NOT NULL");
        }

        private List<SQLTable> defineDatasetsTables() {
            return Arrays.asList(defineSnapshotDatasetsTable(), definePendingDatasetsTable());
        }

        /**
         * Also passed to DBHelpers.upgradeTable by the version 6 step, so any change here affects
         * files upgraded from version 5 or older. The same dataset name may appear once per
         * namespace, and a second insert with the same pair fails. Deleting a namespace cascades
         * to its snapshot datasets.
         */
        private SQLTable defineSnapshotDatasetsTable() {
            return new SQLTable(SyncContract.Datasets.SNAPSHOT_TABLE_NAME)
                    .addColumn(SyncContract.Datasets.ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete(
                            SyncContract.Datasets.NAMESPACE_ID, "INTEGER NOT NULL",
                            SyncContract.Namespaces.TABLE_NAME, SyncContract.Namespaces.ID)
                    .addColumn(SyncContract.Datasets.NAME, "TEXT NOT NULL")
                    .addColumn(SyncContract.Datasets.SELF_URI, "TEXT NOT NULL")
                    .addColumn(SyncContract.Datasets.RECORDS_URI, "TEXT NOT NULL")
                    .addColumn(SyncContract.Datasets.SUBSCRIPTION_URI, "TEXT NOT NULL")
                    .addBooleanColumn(SyncContract.Datasets.NEEDS_DOWNLOAD, true)
                    .addColumn(SyncContract.Datasets.IS_SUBSCRIBED_TO_DATASET, "TEXT NULL")
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL",
                            SyncContract.Datasets.NAME,
                            SyncContract.Datasets.NAMESPACE_ID));
        }

        /**
         * pending_action accepts only the three PendingAction values and defaults to none. The
         * hard-coded operation_id default of -1 equals Datasets.NOT_IN_PROGRESS.
         */
        private SQLTable definePendingDatasetsTable() {
            return new SQLTable(SyncContract.Datasets.PENDING_TABLE_NAME)
                    .addColumn(SyncContract.Datasets.ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete(
                            SyncContract.Datasets.NAMESPACE_ID, "INTEGER NOT NULL",
                            SyncContract.Namespaces.TABLE_NAME, SyncContract.Namespaces.ID)
                    .addColumn(SyncContract.Datasets.NAME, "TEXT NOT NULL")
                    .addEnumColumn(SyncContract.Datasets.PENDING_ACTION,
                            "TEXT NOT NULL DEFAULT " + SyncContract.Datasets.PendingAction.NONE.value(),
                            SyncContract.Datasets.PendingAction.CREATION.value(),
                            SyncContract.Datasets.PendingAction.DELETION.value(),
                            SyncContract.Datasets.PendingAction.NONE.value())
                    .addColumn(SyncContract.Datasets.OPERATION_ID, "INTEGER NOT NULL DEFAULT -1")
                    .addColumn(SyncContract.Datasets.ATTEMPT_COUNT, "INTEGER NOT NULL DEFAULT 0")
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL",
                            SyncContract.Datasets.NAME,
                            SyncContract.Datasets.NAMESPACE_ID));
        }

        /**
         * Lists snapshot records before the conflict table, which references them.
         */
        private List<SQLTable> defineRecordsTables() {
            return Arrays.asList(defineSnapshotRecordsTable(), definePendingRecordsTable(),defineConflictRecordsTable());
        }

        /**
         * A record key is unique within a snapshot dataset. Deleting that dataset cascades to its
         * snapshot records and, through them, to their conflict rows.
         */
        private SQLTable defineSnapshotRecordsTable() {
            return new SQLTable(SyncContract.Records.SNAPSHOT_TABLE_NAME)
                    .addColumn(SyncContract.Records.ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete(
                            SyncContract.Records.SNAPSHOT_DATASET_ID, "INTEGER NOT NULL",
                            SyncContract.Datasets.SNAPSHOT_TABLE_NAME, SyncContract.Datasets.ID)
                    .addColumn(SyncContract.Records.KEY, "TEXT NOT NULL")
                    .addColumn(SyncContract.Records.VALUE, "TEXT NULL")
                    .addColumn(SyncContract.Records.SERVER_SYNC_COUNT, "INTEGER NOT NULL")
                    .addBooleanColumn(SyncContract.Records.DELETED, false)
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL",
                            SyncContract.Records.KEY,
                            SyncContract.Records.SNAPSHOT_DATASET_ID));
        }

        /**
         * A key is unique within a pending dataset. operation_id defaults to
         * Records.NOT_IN_PROGRESS, and deleting a pending dataset cascades to its pending records.
         */
        private SQLTable definePendingRecordsTable() {
            return new SQLTable(SyncContract.Records.PENDING_TABLE_NAME)
                    .addColumn(SyncContract.Records.ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete(
                            SyncContract.Records.PENDING_DATASET_ID, "INTEGER NOT NULL",
                            SyncContract.Datasets.PENDING_TABLE_NAME, SyncContract.Datasets.ID)
                    .addColumn(SyncContract.Records.KEY, "TEXT NOT NULL")
                    .addColumn(SyncContract.Records.VALUE, "TEXT NULL")
                    .addColumn(SyncContract.Records.SERVER_SYNC_COUNT, "INTEGER NOT NULL")
                    .addColumn(SyncContract.Records.LAST_UPDATED_UTC_TIME, "DATE NOT NULL")
                    .addBooleanColumn(SyncContract.Records.DELETED, false)
                    .addColumn(SyncContract.Records.OPERATION_ID, String.format("INTEGER NOT NULL DEFAULT %s", SyncContract.Records.NOT_IN_PROGRESS))
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL",
                            SyncContract.Records.KEY,
                            SyncContract.Records.PENDING_DATASET_ID));
        }

        /**
         * Has two cascading parents, so deleting either the snapshot dataset or the snapshot
         * record removes the conflict row.
         */
        private SQLTable defineConflictRecordsTable() {
            return new SQLTable(SyncContract.Records.CONFLICT_TABLE_NAME)
                    .addColumn(SyncContract.Records.ID,"INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete(
                            SyncContract.Records.SNAPSHOT_DATASET_ID,"INTEGER NOT NULL",
                            SyncContract.Datasets.SNAPSHOT_TABLE_NAME,SyncContract.Datasets.ID
                    )
                    .addForeignKeyWithCascadingDelete(
                            SyncContract.Records.SNAPSHOT_RECORD_ID,"INTEGER NOT NULL",
                            SyncContract.Records.SNAPSHOT_TABLE_NAME,SyncContract.Records.ID
                    )
                    .addColumn(SyncContract.Records.KEY,"TEXT NOT NULL")
                    .addColumn(SyncContract.Records.CONFLICTED_CLIENT_VALUE,"TEXT NULL")
                    .addBooleanColumn(SyncContract.Records.DELETED,false)
                    //Add constraint for ensuring that there is only one conflicted record per snapshot
                    .addConstraint(String.format("UNIQUE (%s) ON CONFLICT FAIL",SyncContract.Records.SNAPSHOT_RECORD_ID));
        }

        /**
         * Synchronized on the same class lock as getInstance, so a reset cannot interleave with
         * creating the helper.
         */
        public static synchronized void reset() {
            sDbHelper = null;
        }

        /**
         * Kept so createTables can delete the file after a failed create.
         */
        private final File mDbFile;
        /**
         * Read and written only inside the synchronized static methods getInstance and reset.
         */
        private static DBHelper sDbHelper = null;
    }

    private SyncDb() {}
}
