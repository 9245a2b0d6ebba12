package com.amazon.dcp.framework;

import android.database.sqlite.SQLiteStatement;

/**
 * Wraps a {@link SQLiteStatement} so that its behaviour can be extended (see
 * {@link RefCountedSQLiteDatabase}).
 */
public class SQLiteStatementWrapper {

    private final SQLiteStatement mInner;

    public SQLiteStatementWrapper(final SQLiteStatement inner) {
        mInner = inner;
    }

    /** Returns the wrapped statement. */
    public SQLiteStatement getInner() {
        return mInner;
    }

    public void close() {
        mInner.close();
    }
}
