package com.amazon.dcp.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A version of {@link SQLiteOpenHelper} that reference counts its outstanding db objects to know
 * when to close its objects.  This prevents cases where one request thread closing its database
 * object tears down the connection while another is in flight.  All access to the underlying
 * database should be done through instances returned from this class.
 */
public abstract class RefCountedSQLiteOpenHelper extends SQLiteOpenHelperWrapper {

    private final ReferenceCounter mWritableRefCounter = new ReferenceCounter();

    protected RefCountedSQLiteOpenHelper(final Context context,
                                       final String name,
                                       final SQLiteDatabase.CursorFactory factory,
                                       final int version) {
        super(context, name, factory, version);
    }

    @Override
    public synchronized void close() {
        throw new UnsupportedOperationException("Use the close methods on the database objects");
    }

    @Override
    @Deprecated
    public synchronized SQLiteDatabaseWrapper getReadableDatabase() {
        throw new UnsupportedOperationException("Use getWritableDatabase instead.");
    }

    @Override
    public synchronized SQLiteDatabaseWrapper getWritableDatabase() {
        synchronized (mWritableRefCounter) {
            final SQLiteDatabaseWrapper inner = super.getWritableDatabase();
            return inner == null ? null :
                    new RefCountedSQLiteDatabase(inner.getInner(), mWritableRefCounter);
        }
    }

    /** Get the current reference count of the writable database object. */
    int getRefCount() {
        return mWritableRefCounter.get();
    }
}
