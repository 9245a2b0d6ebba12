/*
 * Wraps an SQLiteDatabase so that the real database closes only after every handle sharing one
 * ReferenceCounter, and every cursor and compiled statement made from those handles, has been
 * released. The constructor and each cursor or statement wrapper increment the shared counter
 * once. Each close goes through decRef at most once, guarded by its own AtomicBoolean, and
 * whichever decrement reaches zero calls the real close. Query methods check that this handle is
 * open and then wrap the result, so a cursor keeps the database alive after its handle closes.
 */
package com.amazon.dcp.framework;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reference Counted version of {@link SQLiteDatabaseWrapper}, this class provides reference
 * counting to ensure that database objects are closed when all outstanding database objects have
 * been closed.  This object should be given to {@link RefCountedSQLiteOpenHelper} which should be
 * used to give out all instances.  Retrieving the underlying database object should be done with
 * {@link #getInner()}.
 */
public class RefCountedSQLiteDatabase extends SQLiteDatabaseWrapper {

    private static final String TAG = RefCountedSQLiteDatabase.class.getName();

    /**
     * Per-handle flag that stays true until close or finalize runs here, and its compareAndSet
     * lets repeated close calls decrement only once.
     */
    private final AtomicBoolean mOpen = new AtomicBoolean(true);

    /** Simple object counter of open database objects. */
    private final ReferenceCounter mRefCounter;


    /**
     * Constructor.
     *
     * @param inner     the database we wrap with ref counting functionality.
     * @param counter   ref counter that should be shared with other instances.
     */
    public RefCountedSQLiteDatabase(final SQLiteDatabase inner, final ReferenceCounter counter) {
        super(inner);
        // Checked after super(inner), so a null counter throws before any count is taken.
        if (counter == null) {
            throw new IllegalArgumentException("counter can't be null");
        }
        mRefCounter = counter;
        // Counts this handle against the shared counter. With one handle and one cursor the count
        // is 2: closing the handle leaves 1 and the database open, and closing the cursor reaches
        // 0 and closes it.
        mRefCounter.increment();
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
            // Returns this handle's count if the caller never closed it, and is a no-op if close
            // already ran. Any throwable is logged rather than propagated.
            close();
        } catch (Throwable throwable) {
            Log.e(TAG, "RefCountedSQLiteDatabase's finalizer threw: " + throwable.getMessage(),
                    throwable);
        }
    }

    @Override
    public void close() {
        if (mOpen.compareAndSet(true, false)) {
            // Attempt to set the object to closed
            decRef();
        }
    }

    private void decRef() {
        // Locks the same counter object that RefCountedSQLiteOpenHelper holds while handing out
        // handles, so the drop to zero and the real close cannot interleave with a new handle
        // being created. Cursor and statement wrappers call this too, and super.close here is
        // always the database wrapper's close.
        synchronized (mRefCounter) {
            if (mRefCounter.decrement() == 0) {
                super.close();
            }
        }
    }

    @Override
    public boolean isOpen() {
        // Both the shared database and this handle must be open, so after close this returns false
        // even while other handles keep the database alive.
        return super.isOpen() && mOpen.get();
    }

    @Override
    public SQLiteStatementWrapper compileStatement(final String sql) {
        verifyDatabaseIsOpen();
        // Rewraps the compiled statement so that it also holds a count until it is closed.
        return new RefCountedSQLiteStatement(super.compileStatement(sql));
    }

    @Override
    public Cursor query(final boolean distinct,
                        final String table,
                        final String[] columns,
                        final String selection,
                        final String[] selectionArgs,
                        final String groupBy,
                        final String having,
                        final String orderBy,
                        final String limit) {
        verifyDatabaseIsOpen();
        // The cast requires the inner query to return a CrossProcessCursor; any other cursor
        // throws ClassCastException before a count is taken.
        return new RefCountedCursor(
                (CrossProcessCursor) super.query(
                        distinct,
                        table,
                        columns,
                        selection,
                        selectionArgs,
                        groupBy,
                        having,
                        orderBy,
                        limit));
    }

    @Override
    public Cursor query(final String table,
                        final String[] columns,
                        final String selection,
                        final String[] selectionArgs,
                        final String groupBy,
                        final String having,
                        final String orderBy,
                        final String limit) {
        verifyDatabaseIsOpen();
        return new RefCountedCursor(
                (CrossProcessCursor) super.query(
                        table,
                        columns,
                        selection,
                        selectionArgs,
                        groupBy,
                        having,
                        orderBy,
                        limit));
    }

    @Override
    public Cursor query(final String table,
                        final String[] columns,
                        final String selection,
                        final String[] selectionArgs,
                        final String groupBy,
                        final String having,
                        final String orderBy) {
        verifyDatabaseIsOpen();
        return new RefCountedCursor(
                (CrossProcessCursor) super.query(
                        table,
                        columns,
                        selection,
                        selectionArgs,
                        groupBy,
                        having,
                        orderBy));
    }

    @Override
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
        verifyDatabaseIsOpen();
        return new RefCountedCursor(
                (CrossProcessCursor) super.queryWithFactory(
                        cursorFactory,
                        distinct,
                        table,
                        columns,
                        selection,
                        selectionArgs,
                        groupBy,
                        having,
                        orderBy,
                        limit));
    }

    @Override
    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        verifyDatabaseIsOpen();
        return new RefCountedCursor(
                (CrossProcessCursor) super.rawQuery(sql, selectionArgs));
    }

    @Override
    public Cursor rawQueryWithFactory(final SQLiteDatabase.CursorFactory cursorFactory,
                                      final String sql,
                                      final String[] selectionArgs,
                                      final String editTable) {
        verifyDatabaseIsOpen();
        return new RefCountedCursor(
                (CrossProcessCursor) super.rawQueryWithFactory(
                        cursorFactory,
                        sql,
                        selectionArgs,
                        editTable));
    }

    /**
     * Checks only this handle and the shared database, so a closed handle throws
     * IllegalStateException even when other handles are still open.
     */
    private void verifyDatabaseIsOpen() {
        if (!isOpen()) {
            throw new IllegalStateException("database not open");
        }
    }


    /**
     * Non-static so that it shares the outer mRefCounter and decRef. It forwards the three
     * CrossProcessCursor methods to the inner cursor, since CursorWrapper implements only Cursor.
     */
    private class RefCountedCursor extends CursorWrapper implements CrossProcessCursor {

        private final AtomicBoolean mCursorOpen = new AtomicBoolean(true);

        private final CrossProcessCursor mInner;

        public RefCountedCursor(final CrossProcessCursor cursor) {
            super(cursor);
            mInner = cursor;
            // Counted when the cursor is created, independent of whether the handle that made it
            // is closed later.
            mRefCounter.increment();
        }

        @Override
        protected void finalize() {
            try {
                super.finalize();
                close();
            } catch (Throwable throwable) {
                Log.e(TAG, "RefCountedCursor's finalizer threw: " + throwable.getMessage(), throwable);
            }
        }

        @Override
        public void close() {
            // The flag stops close and finalize from decrementing twice, and the finally returns
            // the count even if closing the inner cursor throws.
            if (mCursorOpen.compareAndSet(true, false)) {
                try {
                    super.close();
                } finally {
                    decRef();
                }
            }
        }

        @Override
        public void fillWindow(final int position, final CursorWindow window) {
            mInner.fillWindow(position, window);
        }

        @Override
        public CursorWindow getWindow() {
            return mInner.getWindow();
        }

        @Override
        public boolean onMove(final int oldPosition, final int newPosition) {
            return mInner.onMove(oldPosition, newPosition);
        }
    }


    private class RefCountedSQLiteStatement extends SQLiteStatementWrapper {

        private final AtomicBoolean mStatementOpen = new AtomicBoolean(true);


        RefCountedSQLiteStatement(final SQLiteStatementWrapper statementWrapper) {
            // Built on the inner statement of the compiled wrapper, so closing this statement
            // closes that one.
            super(statementWrapper.getInner());
            mRefCounter.increment();
        }

        @Override
        protected void finalize() {
            try {
                super.finalize();
                close();
            } catch (Throwable throwable) {
                Log.e(TAG, "RefCountedSQLiteStatement's finalizer threw: " + throwable.getMessage(), throwable);
            }
        }

        @Override
        public void close() {
            // Same once-only close as the cursor: the flag prevents a double decrement, and the
            // finally keeps the count right if the statement close throws.
            if (mStatementOpen.compareAndSet(true, false)) {
                try {
                    super.close();
                } finally {
                    decRef();
                }
            }
        }
    }
}
