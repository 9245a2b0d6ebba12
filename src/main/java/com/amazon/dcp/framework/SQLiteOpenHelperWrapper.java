package com.amazon.dcp.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A {@link SQLiteOpenHelper} that hands out and calls back with {@link SQLiteDatabaseWrapper}s.
 */
public abstract class SQLiteOpenHelperWrapper {

    private final SQLiteOpenHelper mInner;

    protected SQLiteOpenHelperWrapper(final Context context,
                                      final String name,
                                      final SQLiteDatabase.CursorFactory factory,
                                      final int version) {
        mInner = new SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                SQLiteOpenHelperWrapper.this.onCreate(new SQLiteDatabaseWrapper(db));
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                  final int newVersion) {
                SQLiteOpenHelperWrapper.this.onUpgrade(new SQLiteDatabaseWrapper(db), oldVersion,
                        newVersion);
            }

            @Override
            public void onOpen(final SQLiteDatabase db) {
                SQLiteOpenHelperWrapper.this.onOpen(new SQLiteDatabaseWrapper(db));
            }
        };
    }

    /** Called when the database is created for the first time. */
    public abstract void onCreate(SQLiteDatabaseWrapper db);

    /** Called when the database needs to be upgraded from oldVersion to newVersion. */
    public abstract void onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion);

    /** Called when the database has been opened; does nothing unless overridden. */
    public void onOpen(final SQLiteDatabaseWrapper db) {
    }

    public synchronized void close() {
        mInner.close();
    }

    public synchronized SQLiteDatabaseWrapper getReadableDatabase() {
        return new SQLiteDatabaseWrapper(mInner.getReadableDatabase());
    }

    public synchronized SQLiteDatabaseWrapper getWritableDatabase() {
        return new SQLiteDatabaseWrapper(mInner.getWritableDatabase());
    }
}
