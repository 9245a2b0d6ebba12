/*
 * Tests the sync database opened through SyncDb: a new database is at user version 8 with foreign
 * keys on and the expected tables, deleting a snapshot dataset removes its records and conflicts,
 * and databases at versions 7 and 5 are upgraded to 8 and keep their datasets. snapshotDataset and
 * conflict write rows through the table classes, and single and column read query results as
 * strings. All work runs on a worker thread.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncDbTest extends SyncTestSupport {

    @Test
    public void currentSchemaHasItsTablesAndDeletingADatasetCascades() throws Exception {
        onWorker(() -> {
            SQLiteDatabaseWrapper db = SyncDb.open(app);
            assertEquals("8", single(db, "PRAGMA user_version"));
            assertEquals("1", single(db, "PRAGMA foreign_keys"));
            // SQLite's own tables and android_metadata are excluded, so only the library's seven
            // tables are compared.
            assertEquals(new HashSet<>(Arrays.asList("directory", "namespaces", "snapshot_datasets",
                            "pending_datasets", "snapshot_records", "pending_records", "conflict_records")),
                    column(db, "SELECT name FROM sqlite_master WHERE type = 'table'"
                            + " AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", "name"));

            long nsId = NamespacesTable.getIdOrCreate(db, "ns");
            long datasetId = snapshotDataset(db, nsId, "a");
            conflict(db, datasetId, "k");
            // Only the dataset row is deleted; the zero counts after it show that its record and
            // its conflict went with it.
            db.delete("snapshot_datasets", "_id = ?", new String[] {String.valueOf(datasetId)});
            assertEquals("0", single(db, "SELECT COUNT(*) FROM snapshot_records"));
            assertEquals("0", single(db, "SELECT COUNT(*) FROM conflict_records"));
            db.close();
            return null;
        });
    }

    @Test
    public void versionSevenAndFiveDatabasesAreUpgradedAndKeepTheirDatasets() throws Exception {
        onWorker(() -> {
            for (int version : new int[] {7, 5}) {
                // Version 7 is version 8 without the dataset subscription column, version 5 is
                // also without the directory subscription column (see SyncDb)
                SQLiteDatabaseWrapper db = SyncDb.open(app);
                snapshotDataset(db, NamespacesTable.getIdOrCreate(db, "ns"), "a");
                // Dropping the column and lowering user_version makes the file look like an older
                // database.
                db.execSQL("ALTER TABLE snapshot_datasets DROP COLUMN is_subscribed_to_dataset");
                if (version == 5) {
                    db.execSQL("ALTER TABLE directory DROP COLUMN directory_subscription_uri");
                }
                db.execSQL("PRAGMA user_version = " + version);
                db.close();
                // After the reset the next open runs the upgrade from the lowered version.
                SyncDb.reset();

                db = SyncDb.open(app);
                assertEquals("8", single(db, "PRAGMA user_version"));
                assertTrue(column(db, "PRAGMA table_info(snapshot_datasets)", "name")
                        .contains("is_subscribed_to_dataset"));
                db.close();
                // The dataset written before the downgrade must still be listed once the database
                // is upgraded.
                SyncableDataDirectory dir = SyncableDataStore.getInstance(app, "ns").openDirectory();
                assertTrue(dir.contains("a"));
                // Clearing gives the version 5 pass an empty database to start from.
                SyncableDataStore.clearLocalStorage(app);
            }
            return null;
        });
    }

    /** Stores a synced dataset of namespace "ns". */
    static long snapshotDataset(SQLiteDatabaseWrapper db, long nsId, String name) {
        // Each link is a path built from the dataset's name.
        DatasetLinks links = new DatasetLinks();
        links.setSelf("/ds/" + name);
        links.setRecords("/ds/" + name + "/records");
        links.setSubscriptions("/ds/" + name + "/subscriptions");
        Dataset dataset = new Dataset();
        dataset.setName(name);
        dataset.setLinks(links);
        // Returns the row id that upsert gives for the dataset.
        return new SnapshotDatasetsTable(db, "ns", nsId).upsert(dataset);
    }

    /** Stores a synced record under the key and a conflicting client value for it. */
    static long conflict(SQLiteDatabaseWrapper db, long datasetId, String key) {
        Record record = new Record();
        record.setKey(key);
        record.setValue("server");
        // The record is stored as synced with the value server, then the same object, now holding
        // client, is stored as its conflict and tied to it by recordId.
        record.setServerSyncCount(1L);
        long recordId = new SnapshotRecordsTable(db, datasetId).upsert(record);
        record.setValue("client");
        new ConflictRecordsTable(db, datasetId).upsert(record, recordId);
        return recordId;
    }

    private static String single(SQLiteDatabaseWrapper db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // Reads the first column of the first row; each query passed here returns one row.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static Set<String> column(SQLiteDatabaseWrapper db, String sql, String column) {
        Set<String> values = new HashSet<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }
}
