/*
 * Maps content URIs to tables in a concurrent registry. Each incoming URI is resolved to a Target,
 * which is a table plus an optional row id, and turned into one database call on a connection
 * taken from the open helper and closed when the call ends. setContentResolver and setOpenHelper
 * must be called before any query, insert, update or delete, because those use both fields without
 * a null check. A row URI is handled by folding its id into the selection and its arguments, so
 * the caller's selection still applies within that row.
 */
package com.amazon.dcp.framework;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The work of a {@link android.content.ContentProvider} backed by the database of a
 * {@link RefCountedSQLiteOpenHelper}: queries, inserts, updates and deletes rows of the tables
 * whose URIs were added with {@link #addURI}. A table URI addresses all rows of its table; the
 * table URI followed by a row id addresses that row. Changes are announced on the URI.
 */
public class SQLiteContentProviderImpl {

    /**
     * Keyed by authority plus joined path, for example "auth/items"; the concurrent map lets
     * addURI run while other threads resolve URIs.
     */
    private final Map<String, Table> mTables = new ConcurrentHashMap<String, Table>();

    private ContentResolver mContentResolver;
    private RefCountedSQLiteOpenHelper mOpenHelper;

    public void setContentResolver(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    public void setOpenHelper(final RefCountedSQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
    }

    /**
     * Makes the URI address the table.
     *
     * @param uri the URI of the table
     * @param table the table name
     * @param idColumn the column that holds the row id used in row URIs
     * @param mimeSubtype the MIME subtype of the rows
     */
    public void addURI(final Uri uri, final String table, final String idColumn,
                       final String mimeSubtype) {
        // A second addURI with the same authority and path replaces the earlier table.
        mTables.put(key(uri.getAuthority(), uri.getPathSegments()), new Table(table, idColumn, mimeSubtype));
    }

    public boolean isKnownUri(final Uri uri) {
        return resolve(uri) != null;
    }

    public String getType(final Uri uri) {
        final Target target = resolve(uri);
        if (target == null) {
            return null;
        }
        // A table URI gives a directory type and a row URI an item type, for example
        // vnd.android.cursor.item/ followed by the subtype.
        return (target.mRowId == null ? ContentResolver.CURSOR_DIR_BASE_TYPE
                : ContentResolver.CURSOR_ITEM_BASE_TYPE) + "/" + target.mTable.mMimeSubtype;
    }

    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final Target target = resolveOrThrow(uri);
        final SQLiteDatabaseWrapper db = mOpenHelper.getWritableDatabase();
        try {
            final Cursor cursor = db.query(target.mTable.quotedName(), projection,
                    target.selection(selection), target.selectionArgs(selectionArgs), null, null,
                    sortOrder);
            // Ties the cursor to the queried URI, so a later notifyChange on it, as insert, update
            // and delete send, reaches the cursor's observers.
            cursor.setNotificationUri(mContentResolver, uri);
            return cursor;
        } finally {
            db.close();
        }
    }

    public Uri insert(final Uri uri, final ContentValues values) {
        final Target target = resolveOrThrow(uri);
        // A row URI already names an id, so an insert through it is refused.
        if (target.mRowId != null) {
            throw new IllegalArgumentException("Rows are inserted through the table URI, not " + uri);
        }
        final long rowId;
        final SQLiteDatabaseWrapper db = mOpenHelper.getWritableDatabase();
        try {
            rowId = db.insertOrThrow(target.mTable.quotedName(), null, values);
        } finally {
            db.close();
        }
        // The notification is sent after the connection is released; the returned URI appends the
        // new row id, for example .../items/7.
        mContentResolver.notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final Target target = resolveOrThrow(uri);
        final int count;
        final SQLiteDatabaseWrapper db = mOpenHelper.getWritableDatabase();
        try {
            count = db.update(target.mTable.quotedName(), values, target.selection(selection),
                    target.selectionArgs(selectionArgs));
        } finally {
            db.close();
        }
        // No notification is sent when no row changed.
        if (count > 0) {
            mContentResolver.notifyChange(uri, null);
        }
        return count;
    }

    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final Target target = resolveOrThrow(uri);
        final int count;
        final SQLiteDatabaseWrapper db = mOpenHelper.getWritableDatabase();
        try {
            count = db.delete(target.mTable.quotedName(), target.selection(selection),
                    target.selectionArgs(selectionArgs));
        } finally {
            db.close();
        }
        if (count > 0) {
            mContentResolver.notifyChange(uri, null);
        }
        return count;
    }

    /**
     * addURI and resolve both use this, so registered keys and looked-up keys are built the same
     * way; a URI with no path gives "auth/".
     */
    private static String key(final String authority, final List<String> pathSegments) {
        return authority + "/" + TextUtils.join("/", pathSegments);
    }

    private Target resolveOrThrow(final Uri uri) {
        final Target target = resolve(uri);
        if (target == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return target;
    }

    private Target resolve(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        final Table table = mTables.get(key(uri.getAuthority(), segments));
        if (table != null) {
            return new Target(table, null);
        }
        // Otherwise, only a URI whose last segment is all digits can name a row: .../items/42
        // misses as "auth/items/42", then drops "42" and finds "auth/items".
        if (segments.isEmpty() || !TextUtils.isDigitsOnly(segments.get(segments.size() - 1))) {
            return null;
        }
        final Table rowTable = mTables.get(
                key(uri.getAuthority(), segments.subList(0, segments.size() - 1)));
        return rowTable == null ? null : new Target(rowTable, segments.get(segments.size() - 1));
    }

    private static final class Table {
        private final String mName;
        private final String mIdColumn;
        private final String mMimeSubtype;

        Table(final String name, final String idColumn, final String mimeSubtype) {
            mName = name;
            mIdColumn = idColumn;
            mMimeSubtype = mimeSubtype;
        }

        /**
         * The table name is quoted for the database calls, with any embedded double quote doubled.
         */
        String quotedName() {
            return SQLTable.quoteIdentifier(mName);
        }
    }

    /** A table, and a row of it when the URI names one. */
    private static final class Target {
        private final Table mTable;
        private final String mRowId;

        Target(final Table table, final String rowId) {
            mTable = table;
            mRowId = rowId;
        }

        String selection(final String selection) {
            if (mRowId == null) {
                return selection;
            }
            // The id column is matched through a placeholder and the caller's selection is
            // parenthesised, so an OR in it stays inside the row restriction; with id column _id,
            // "name = ?" becomes "_id = ? AND (name = ?)".
            final String rowSelection = mTable.mIdColumn + " = ?";
            return TextUtils.isEmpty(selection) ? rowSelection
                    : rowSelection + " AND (" + selection + ")";
        }

        String[] selectionArgs(final String[] selectionArgs) {
            if (mRowId == null) {
                return selectionArgs;
            }
            // The row id goes first because its placeholder comes first in selection(); row 42
            // with ["a"] gives ["42", "a"].
            return selectionArgs == null ? new String[] {mRowId}
                    : ArrayHelpers.concatenate(String[].class, new String[] {mRowId}, selectionArgs);
        }
    }
}
