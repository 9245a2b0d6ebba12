/*
 * Exercises the DBHelpers routines against a fresh in-memory SQLite database holding table t with
 * columns k, v and gone. The tests cover keyed upsert and insert-if-absent, and single-value
 * queries with and without ordering or a matching row. They also cover rebuilding a table to a new
 * column set while keeping its data.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelpersTest {

    /**
     * The selection used by every keyed call; its placeholder takes the key from the argument
     * array.
     */
    private static final String BY_KEY = "k = ?";

    private SQLiteDatabaseWrapper mDb;

    @Before
    public void openDb() {
        // SQLiteDatabase.create(null) opens an in-memory database, so each test starts from an
        // empty table.
        mDb = new SQLiteDatabaseWrapper(SQLiteDatabase.create(null));
        mDb.execSQL("CREATE TABLE t (k TEXT, v TEXT, gone TEXT)");
    }

    @After
    public void closeDb() {
        mDb.close();
    }

    @Test
    public void upsertUpdatesTheMatchingRowAndInsertIfAbsentKeepsIt() {
        long id = DBHelpers.upsert(mDb, "t", row("a", "1"), BY_KEY, new String[] {"a"});
        // With the same key, the row where k is "a" is updated in place and its row id is returned
        // again.
        assertEquals(id, DBHelpers.upsert(mDb, "t", row("a", "2"), BY_KEY, new String[] {"a"}));
        // insertIfAbsent finds the existing row, returns its id and leaves v at "2".
        assertEquals(id, DBHelpers.insertIfAbsent(mDb, "t", row("a", "3"), BY_KEY, new String[] {"a"}));
        assertEquals("2", value("a"));
        // A new key inserts a second row with a different id.
        assertNotEquals(id, DBHelpers.insertIfAbsent(mDb, "t", row("b", "4"), BY_KEY, new String[] {"b"}));
        assertEquals("4", value("b"));
        // COUNT(*) comes back as a string, and a count of two confirms that no duplicate row was
        // created for "a".
        assertEquals("2", DBHelpers.querySingleResult(mDb, "t", "COUNT(*)", null, null));
    }

    @Test
    public void singleResultQueriesGiveTheFirstRowInOrderOrNone() throws Exception {
        DBHelpers.upsert(mDb, "t", row("a", "1"), BY_KEY, new String[] {"a"});
        DBHelpers.upsert(mDb, "t", row("b", "2"), BY_KEY, new String[] {"b"});
        // The rows hold v "1" and "2"; ordering by v DESC puts "2" first, and that single value is
        // returned.
        assertEquals("2", DBHelpers.querySingleResult(mDb, "t", "v", null, null, "v DESC"));
        assertNull(DBHelpers.querySingleResult(mDb, "t", "v", BY_KEY, new String[] {"c"}));
        try {
            // querySingleResult returned null for key "c", but this variant throws
            // EmptyCursorException instead.
            DBHelpers.querySingleResultOrThrow(mDb, "t", "v", BY_KEY, new String[] {"c"}, null);
            fail("no exception for a missing row");
        } catch (EmptyCursorException expected) {
        }
    }

    @Test
    public void upgradeTableKeepsTheSharedColumnsAndAddsTheNewOnes() {
        DBHelpers.upsert(mDb, "t", row("a", "1"), BY_KEY, new String[] {"a"});
        // The new definition drops gone, keeps k and v and adds n with default 'x'.
        DBHelpers.upgradeTable(mDb, new SQLTable("t")
                .addColumn("k", "TEXT NOT NULL").addColumn("v", "TEXT").addColumn("n", "TEXT DEFAULT 'x'"));
        try (Cursor cursor = mDb.rawQuery("SELECT * FROM t", null)) {
            // Three columns show that gone was removed; the existing row reads a, 1 and the
            // default x, which concatenate to "a1x".
            assertEquals(3, cursor.getColumnCount());
            cursor.moveToFirst();
            assertEquals("a1x", DBHelpers.getString(cursor, "k") + DBHelpers.getString(cursor, "v")
                    + DBHelpers.getString(cursor, "n"));
        }
    }

    private static ContentValues row(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("k", key);
        row.put("v", value);
        return row;
    }

    private String value(String key) {
        return DBHelpers.querySingleResult(mDb, "t", "v", BY_KEY, new String[] {key});
    }
}
