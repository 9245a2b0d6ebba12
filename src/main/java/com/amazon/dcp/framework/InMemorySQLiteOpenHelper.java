package com.amazon.dcp.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A {@link RefCountedSQLiteOpenHelper} whose database lives in memory only. An in-memory database
 * is lost when it closes, so the helper keeps one reference of its own for as long as it lives.
 */
public abstract class InMemorySQLiteOpenHelper extends RefCountedSQLiteOpenHelper {

    private SQLiteDatabaseWrapper mKeepOpen;

    protected InMemorySQLiteOpenHelper(final Context context,
                                       final SQLiteDatabase.CursorFactory factory,
                                       final int version) {
        super(context, null, factory, version);
    }

    @Override
    public synchronized SQLiteDatabaseWrapper getWritableDatabase() {
        if (mKeepOpen == null) {
            mKeepOpen = super.getWritableDatabase();
        }
        return super.getWritableDatabase();
    }

    /** An in-memory database starts empty at its current version on every open: never upgraded. */
    @Override
    public void onUpgrade(final SQLiteDatabaseWrapper db, final int oldVersion,
                          final int newVersion) {
        throw new IllegalStateException("An in-memory database is never upgraded");
    }
}
