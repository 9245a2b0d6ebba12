package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;

import java.util.HashSet;
import java.util.Set;

/**
 * Table for storing namespace information.
 */
public class NamespacesTable {
    private static final String TABLE_NAME = "namespaces";
    private static final String NAMESPACE_WHERE_STATEMENT =
            String.format("%s = ?", "namespace");
    private final SQLiteDatabaseWrapper mDb;

    /**
     * Constructs a new NamespacesTable. A reference to the database to use for storage
     * must be provided.
     *
     * @param db - database to use for storage
     */
    public NamespacesTable(SQLiteDatabaseWrapper db) {
        this.mDb = db;
    }

    /**
     * Convenience method for {@link #getIdOrCreate(String)}.
     * @param db - the database to use
     * @param namespace - namespace to use in table lookup
     * @return - generated or existing row id
     */
    public static long getIdOrCreate(SQLiteDatabaseWrapper db, String namespace) {
        NamespacesTable namespacesTable = new NamespacesTable(db);
        return namespacesTable.getIdOrCreate(namespace);
    }

    /**
     * Convenience method for {@link #getNamespaces()}.
     * @param db - the database to use
     * @return - a set containing all namespaces
     */
    public static Set<String> getNamespaces(SQLiteDatabaseWrapper db) {
        return new NamespacesTable(db).getNamespaces();
    }

    /**
     * Gets the row id for the row associated with the specified namespace. If the row
     * does not exist, it will be created and the generated row id will be returned.
     * @param namespace - namespace to use in table lookup
     * @return - generated or existing row id
     */
    public long getIdOrCreate(String namespace) {
        ContentValues namespaceRow = createNamespaceRow(namespace);
        return DBHelpers.insertIfAbsent(mDb, TABLE_NAME, namespaceRow, NAMESPACE_WHERE_STATEMENT,
                new String[]{namespace});
    }

    private ContentValues createNamespaceRow(String namespace) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("namespace", namespace);
        return contentValues;
    }

    public Set<String> getNamespaces() {
        final Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null, null, null);
        return DBHelpers.runWithCursorOrThrow(cursor, new Task<Set<String>, Cursor>() {

            @Override
            public Set<String> execute(Cursor ignored) {
                Set<String> namespaces = new HashSet<String>();
                while (cursor.moveToNext()) {
                    String namespace = DBHelpers.getString(cursor, "namespace");
                    namespaces.add(namespace);
                }
                return namespaces;
            }
        });
    }
}
