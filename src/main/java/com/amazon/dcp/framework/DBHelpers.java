package com.amazon.dcp.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for reading cursors and for common statements on a {@link SQLiteDatabaseWrapper}.
 */
public final class DBHelpers {

    private DBHelpers() {
    }

    public static String getString(final Cursor cursor, final String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(final Cursor cursor, final String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(final Cursor cursor, final String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /** Reads a column holding 0 or 1. */
    public static boolean getBool(final Cursor cursor, final String column) {
        return getInt(cursor, column) != 0;
    }

    /**
     * Runs the task on the cursor and closes the cursor afterwards.
     *
     * @throws IllegalStateException if there is no cursor
     */
    public static <R> R runWithCursorOrThrow(final Cursor cursor, final Task<R, Cursor> task) {
        Checks.checkNotNull(cursor, IllegalStateException.class, "query gave no cursor");
        try {
            return task.execute(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the value of the column in the first matching row, or null if no row matches.
     */
    public static String querySingleResult(final SQLiteDatabaseWrapper db,
                                           final String table,
                                           final String column,
                                           final String selection,
                                           final String[] selectionArgs) {
        return querySingleResult(db, table, column, selection, selectionArgs, null);
    }

    /**
     * Returns the value of the column in the first matching row in the given order, or null if no
     * row matches.
     */
    public static String querySingleResult(final SQLiteDatabaseWrapper db,
                                           final String table,
                                           final String column,
                                           final String selection,
                                           final String[] selectionArgs,
                                           final String orderBy) {
        try {
            return querySingleResultOrThrow(db, table, column, selection, selectionArgs, orderBy);
        } catch (EmptyCursorException e) {
            return null;
        }
    }

    /**
     * Returns the value of the column in the first matching row in the given order.
     *
     * @throws EmptyCursorException if no row matches
     */
    public static String querySingleResultOrThrow(final SQLiteDatabaseWrapper db,
                                                  final String table,
                                                  final String column,
                                                  final String selection,
                                                  final String[] selectionArgs,
                                                  final String orderBy)
            throws EmptyCursorException {
        final Cursor cursor = db.query(table, new String[] {column}, selection, selectionArgs,
                null, null, orderBy, "1");
        try {
            if (!cursor.moveToFirst()) {
                throw new EmptyCursorException("no row in " + table + " matches " + selection);
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the row id of the first row matching the selection, inserting the values as a new row
     * if none matches.
     */
    public static long insertIfAbsent(final SQLiteDatabaseWrapper db,
                                      final String table,
                                      final ContentValues values,
                                      final String selection,
                                      final String[] selectionArgs) {
        final String rowId = querySingleResult(db, table, "rowid", selection, selectionArgs);
        return rowId != null ? Long.parseLong(rowId) : db.insertOrThrow(table, null, values);
    }

    /**
     * Updates the rows matching the selection with the values, or inserts the values as a new row if
     * none matches.
     *
     * @return the row id of the first matching row, or of the inserted row
     */
    public static long upsert(final SQLiteDatabaseWrapper db,
                              final String table,
                              final ContentValues values,
                              final String selection,
                              final String[] selectionArgs) {
        final String rowId = querySingleResult(db, table, "rowid", selection, selectionArgs);
        if (rowId == null) {
            return db.insertOrThrow(table, null, values);
        }
        db.update(table, values, selection, selectionArgs);
        return Long.parseLong(rowId);
    }

    /**
     * Brings an existing table to the given definition: the table is created anew and the values
     * of the columns it shares with the old table are copied over.
     */
    public static void upgradeTable(final SQLiteDatabaseWrapper db, final SQLTable table) {
        final String name = table.getName();
        final String newName = name + "_upgrade";

        final Set<String> oldColumns = new HashSet<String>();
        final Cursor info = db.rawQuery(
                "PRAGMA table_info(" + SQLTable.quoteIdentifier(name) + ")", null);
        try {
            while (info.moveToNext()) {
                oldColumns.add(getString(info, "name"));
            }
        } finally {
            info.close();
        }

        final List<String> copied = new ArrayList<String>();
        for (String column : table.getColumnNames()) {
            if (oldColumns.contains(column)) {
                copied.add(SQLTable.quoteIdentifier(column));
            }
        }
        final String columns = TextUtils.join(", ", copied);

        db.execSQL(table.getCreateStatement(newName));
        if (!copied.isEmpty()) {
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s",
                    SQLTable.quoteIdentifier(newName), columns, columns,
                    SQLTable.quoteIdentifier(name)));
        }
        db.execSQL("DROP TABLE " + SQLTable.quoteIdentifier(name));
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s",
                SQLTable.quoteIdentifier(newName), SQLTable.quoteIdentifier(name)));
    }
}
