/*
 * Holds one SQLiteDatabase fixed at construction and no other state. Each method forwards its
 * arguments and returns the inner result unchanged; only compiled statements are wrapped. Because
 * the class and its methods are not final, a subclass can change what close or any other call
 * does, while DBHelpers and SQLiteContentProviderImpl keep calling through this type.
 */
package com.amazon.dcp.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps a {@link SQLiteDatabase} so that its behaviour can be extended (see
 * {@link RefCountedSQLiteDatabase}). Every call is passed on to the wrapped database.
 */
public class SQLiteDatabaseWrapper {

    private final SQLiteDatabase mInner;

    public SQLiteDatabaseWrapper(final SQLiteDatabase inner) {
        mInner = inner;
    }

    /** Returns the wrapped database. */
    public SQLiteDatabase getInner() {
        // Gives callers the raw database for calls this class does not forward; work done on it
        // bypasses any subclass override.
        return mInner;
    }

    public void close() {
        // SQLiteContentProviderImpl calls this after every query, insert, update and delete.
        mInner.close();
    }

    public boolean isOpen() {
        return mInner.isOpen();
    }

    public void beginTransaction() {
        // Pair this with endTransaction in a finally block; endTransaction commits only if
        // setTransactionSuccessful was called in between, and otherwise it rolls back.
        mInner.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mInner.setTransactionSuccessful();
    }

    public void endTransaction() {
        mInner.endTransaction();
    }

    public void execSQL(final String sql) {
        mInner.execSQL(sql);
    }

    public SQLiteStatementWrapper compileStatement(final String sql) {
        // Each call compiles the SQL anew and returns a fresh SQLiteStatementWrapper.
        return new SQLiteStatementWrapper(mInner.compileStatement(sql));
    }

    public long insertOrThrow(final String table, final String nullColumnHack,
                              final ContentValues values) {
        // Unlike SQLiteDatabase.insert, this throws an SQLException on failure instead of
        // returning -1; on success it returns the new row id.
        return mInner.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(final String table,
                      final ContentValues values,
                      final String whereClause,
                      final String[] whereArgs) {
        // Returns the number of rows changed; SQLiteContentProviderImpl announces a change only
        // when that number is above zero.
        return mInner.update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return mInner.delete(table, whereClause, whereArgs);
    }

    public Cursor query(final boolean distinct,
                        final String table,
                        final String[] columns,
                        final String selection,
                        final String[] selectionArgs,
                        final String groupBy,
                        final String having,
                        final String orderBy,
                        final String limit) {
        // distinct removes duplicate rows from the result.
        return mInner.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit);
    }

    public Cursor query(final String table,
                        final String[] columns,
                        final String selection,
                        final String[] selectionArgs,
                        final String groupBy,
                        final String having,
                        final String orderBy,
                        final String limit) {
        // The limit is a string such as "1", which DBHelpers.querySingleResultOrThrow passes to
        // fetch at most one row.
        return mInner.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    public Cursor query(final String table,
                        final String[] columns,
                        final String selection,
                        final String[] selectionArgs,
                        final String groupBy,
                        final String having,
                        final String orderBy) {
        // Without a limit, all matching rows are returned.
        return mInner.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor queryWithFactory(final SQLiteDatabase.CursorFactory cursorFactory,
                                   final boolean distinct,
                                   final String table,
                                   final String[] columns,
                                   final String selection,
                                   final String[] selectionArgs,
                                   final String groupBy,
                                   final String having,
                                   final String orderBy,
                                   final String limit) {
        // A null cursorFactory uses the database's own factory.
        return mInner.queryWithFactory(cursorFactory, distinct, table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        return mInner.rawQuery(sql, selectionArgs);
    }

    public Cursor rawQueryWithFactory(final SQLiteDatabase.CursorFactory cursorFactory,
                                      final String sql,
                                      final String[] selectionArgs,
                                      final String editTable) {
        return mInner.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
    }
}
