/*
 * Stores per-component debug state in an in-memory SQLite database whose tables and columns are
 * created on demand. The first insert to a URI creates a table named by the URI's last path
 * segment and registers the URI with SQLiteContentProviderImpl. Each insert also adds a TEXT
 * column for any key not yet in the table before the impl performs it. Query, delete and update
 * reach the impl only for registered URIs, so before the first insert they return an empty cursor
 * or 0.
 */
package com.amazon.dcp.framework;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComponentDebugStateProvider extends ContentProvider {

    static final String AUTHORITY = "com.amazon.dcp.framework.ComponentState";
    static final String ROW_MIME_SUBTYPE = "vnd.amazon.dcp.framework.ComponentDebugStateProvider.row";
    static final Uri AUTHORITY_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .build();
    /**
     * The id column is created with ON CONFLICT REPLACE, so inserting a row with an existing id
     * replaces that row, which gives ComponentDebugState its add-or-update behaviour.
     */
    public static final String COLUMN_ID = "id";

    private RefCountedSQLiteOpenHelper mOpenHelper;
    private SQLiteContentProviderImpl mImpl;

    public ComponentDebugStateProvider() {
        mImpl = new SQLiteContentProviderImpl();
    }

    @Override
    public boolean onCreate() {
        // The open helper's onCreate is empty because every table is created later, inside insert.
        mOpenHelper = new InMemorySQLiteOpenHelper(getContext(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabaseWrapper db) {
            }
        };
        mImpl.setContentResolver(getContext().getContentResolver());
        mImpl.setOpenHelper(mOpenHelper);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!mImpl.isKnownUri(uri)) {
            // An unknown URI yields an empty, column-less cursor rather than null, so callers such
            // as getState see a count of 0.
            return new MatrixCursor(new String[]{});
        } else {
            return mImpl.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    public String getType(Uri url) {
        return mImpl.getType(url);
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        String tableName = url.getLastPathSegment();
        SQLiteDatabaseWrapper db = mOpenHelper.getWritableDatabase();
        // Table creation and column additions share one transaction, so they commit together or
        // not at all.
        db.beginTransaction();
        try {
            if (!mImpl.isKnownUri(url)) {
                SQLTable table = new SQLTable(tableName).addColumn(
                        COLUMN_ID, "TEXT PRIMARY KEY ON CONFLICT REPLACE");
                db.execSQL(table.toString());
                mImpl.addURI(url, url.getLastPathSegment(), "rowid", ROW_MIME_SUBTYPE);
            }

            Set<String> dbColumnNames = getColumnNames(db, tableName);

            // Each value key that is not yet a column is added as TEXT; for example, values {id,
            // value} on a new table adds only value, because id already exists.
            for (Map.Entry<String, Object> value : values.valueSet()) {
                String newColumnName = value.getKey();
                if (!dbColumnNames.contains(newColumnName)) {
                    db.execSQL("ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN "
                            + quoteIdentifier(newColumnName) + " TEXT");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        // The schema has been committed before this call, so the insert can rely on every column
        // it needs.
        return mImpl.insert(url, values);
    }

    /**
     * Quotes an SQL identifier so it cannot alter the statement it is placed in.
     */
    private static String quoteIdentifier(String identifier) {
        // Embedded quotes are doubled, for example a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the column names of the db that have already been inserted into the table.
     * 
     * @param db The db object not nullable.
     * @param tableName The table name
     * @return The column names.
     */
    private Set<String> getColumnNames(SQLiteDatabaseWrapper db, String tableName) {
        Set<String> dbColumnNames = new HashSet<String>();
        Cursor pragmaQuery = db.rawQuery(String.format("PRAGMA table_info(%s)", quoteIdentifier(tableName)), null);
        try {
            int columnNameIndex = pragmaQuery.getColumnIndex("name");
            while (pragmaQuery.moveToNext()) {
                dbColumnNames.add(pragmaQuery.getString(columnNameIndex));
            }
        } finally {
            pragmaQuery.close();
        }
        return dbColumnNames;
    }

    @Override
    public int delete(Uri url, String where, String[] selectionArgs) {
        // Deleting through an unregistered URI reports 0 rows without touching the impl.
        if (!mImpl.isKnownUri(url)) {
            return 0;
        }
        return mImpl.delete(url, where, selectionArgs);
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] selectionArgs) {
        if (!mImpl.isKnownUri(url)) {
            return 0;
        }
        return mImpl.update(url, values, where, selectionArgs);
    }
}
