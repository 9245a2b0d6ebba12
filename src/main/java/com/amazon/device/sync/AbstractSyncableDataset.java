/*
 * Shared lifecycle for a syncable dataset backed by a SyncableDataStore: subclasses supply the do*
 * hooks, and this class wraps them with closed and deleted checks, tracing and locking. close,
 * flush, reset and fetch run inside a tracer call and hold mDiskLock, so they are serialized with
 * each other and with setDeleted; flush, reset and fetch also refuse to run on the main thread. A
 * ResourceNotAvailableException from those three marks the dataset deleted and is rethrown as
 * SyncableDeletedException. Sync and conflict queries check only that the dataset is open, then
 * short-circuit once the dataset or its whole store is deleted.
 */
package com.amazon.device.sync;

import com.google.inject.Inject;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

abstract class AbstractSyncableDataset<E> implements SyncableDataset<E>
{
    /**
     * Trace choice is keyed by the concrete runtime class; a subclass not listed in these maps
     * gets null from get.
     */
    private static final Map<Class<?>, Tracer.Traces> CLOSE_TRACES = new HashMap<Class<?>, Tracer.Traces>()
    {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_CLOSE);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_CLOSE);
        }
    };

    private static final Map<Class<?>, Tracer.Traces> FETCH_TRACES = new HashMap<Class<?>, Tracer.Traces>()
    {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_FETCH);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_FETCH);
        }
    };

    private static final Map<Class<?>, Tracer.Traces> FLUSH_TRACES = new HashMap<Class<?>, Tracer.Traces>()
    {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_FLUSH);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_FLUSH);
        }
    };

    private static final Map<Class<?>, Tracer.Traces> RESET_TRACES = new HashMap<Class<?>, Tracer.Traces>()
    {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_RESET);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_RESET);
        }
    };

    /**
     * One shared, already-completed future holding false, returned by synchronize, upload and
     * download after deletion so no sync work starts.
     */
    private static final ManualFuture<Boolean> FALSE_FUTURE = new ManualFuture<Boolean>()
    {
        {
            onCompleted(false);
        }
    };

    /**
     * Filled by field injection rather than the constructor, so the traced methods depend on the
     * instance having been injected before use.
     */
    @Inject
    private Tracer mTracer;

    protected final SyncableDataStore mDataStore;

    /**
     * Guards disk-touching hooks and the closed and deleted transitions so a check and the work
     * after it cannot interleave with a close or deletion.
     */
    private final Object mDiskLock = new Object();
    /**
     * Volatile because isClosed, checkNotClosed and the sync methods read these flags without
     * taking mDiskLock.
     */
    private volatile boolean mDeleted;
    private volatile boolean mClosed;

    protected AbstractSyncableDataset(final SyncableDataStore dataStore)
    {
        mDataStore = dataStore;
        mDeleted = false;
        mClosed = false;
    }

    @Override
    public String getNamespace()
    {
        checkNotClosed();
        return mDataStore.getNamespace();
    }

    @Override
    public void close()
    {
        mTracer.traceOnCurrentThread(CLOSE_TRACES.get(getClass()),
                                     new BaseTracer.NotThrowingCallable<Void>()
                                     {
                                         @Override
                                         public Void call()
                                         {
                                             synchronized (mDiskLock)
                                             {
                                                 // Makes close idempotent: a second call finds
                                                 // mClosed set and does nothing, so the store and
                                                 // doClose each run once.
                                                 if (!mClosed)
                                                 {
                                                     // The store is told first, then the flag is set, and
                                                     // only then is the subclass asked to release its own
                                                     // resources.
                                                     mDataStore.closeDataset(AbstractSyncableDataset.this);
                                                     mClosed = true;
                                                     doClose();
                                                 }
                                                 return null;
                                             }
                                         }
                                     });
    }

    @Override
    public boolean isClosed()
    {
        return mClosed;
    }

    protected void checkNotClosed()
    {
        Checks.checkFalse(mClosed, IllegalStateException.class, "Map is closed.");
    }

    @Override
    public void flush() throws SyncableDeletedException
    {
        // Checked before tracing or locking, so a main-thread call fails without waiting on
        // mDiskLock.
        StaticUtils.ensureNotRunningOnMainThread();

        try
        {
            mTracer.traceOnCurrentThread(FLUSH_TRACES.get(getClass()),
                                         new BaseTracer.ThrowingCallable<Object, SyncableDeletedException>()
                                         {
                                             @Override
                                             public Void call() throws SyncableDeletedException
                                             {
                                                 synchronized (mDiskLock)
                                                 {
                                                     // Checking inside the lock means a concurrent close
                                                     // or setDeleted cannot land between the check and
                                                     // doFlush.
                                                     checkNotClosed();
                                                     checkNotDeleted();

                                                     doFlush();
                                                     return null;
                                                 }
                                             }
                                         });
        }
        catch (final ResourceNotAvailableException e)
        {
            // Set outside the lock; afterwards checkNotDeleted throws SyncableDeletedException and
            // the sync methods return FALSE_FUTURE.
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " was deleted on the cloud.");
        }
    }

    @Override
    public void reset() throws SyncableDeletedException
    {
        StaticUtils.ensureNotRunningOnMainThread();

        try
        {
            mTracer.traceOnCurrentThread(RESET_TRACES.get(getClass()),
                                         new BaseTracer.ThrowingCallable<Object, SyncableDeletedException>()
                                         {
                                             @Override
                                             public Void call() throws SyncableDeletedException
                                             {
                                                 synchronized (mDiskLock)
                                                 {
                                                     checkNotClosed();
                                                     checkNotDeleted();

                                                     doReset();
                                                     return null;
                                                 }
                                             }
                                         });
        }
        catch (final ResourceNotAvailableException e)
        {
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " was deleted on the cloud.");
        }
    }

    @Override
    public void fetch() throws SyncableDeletedException
    {
        StaticUtils.ensureNotRunningOnMainThread();

        try
        {
            mTracer.traceOnCurrentThread(FETCH_TRACES.get(getClass()),
                                         new BaseTracer.ThrowingCallable<Object, SyncableDeletedException>()
                                         {
                                             @Override
                                             public Void call() throws SyncableDeletedException
                                             {
                                                 synchronized (mDiskLock)
                                                 {
                                                     checkNotClosed();
                                                     checkNotDeleted();

                                                     doFetch();
                                                     return null;
                                                 }
                                             }
                                         });
        }
        catch (final ResourceNotAvailableException e)
        {
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " was deleted on the cloud.");
        }
    }

    @Override
    public Future<Boolean> synchronize()
    {
        checkNotClosed();
        // A closed dataset throws even if it is also deleted, because the closed check comes
        // first.
        return isSyncableDeleted() ? FALSE_FUTURE : doSynchronize();
    }

    @Override
    public Future<Boolean> upload()
    {
        checkNotClosed();
        return isSyncableDeleted() ? FALSE_FUTURE : doUpload();
    }

    @Override
    public Future<Boolean> download()
    {
        checkNotClosed();
        return isSyncableDeleted() ? FALSE_FUTURE : doDownload();
    }

    @Override
    public Set<Conflict<E>> getConflicts()
    {
        checkNotClosed();
        // A deleted dataset reports no conflicts rather than asking the subclass.
        return isSyncableDeleted() ? Collections.<Conflict<E>>emptySet() : doGetConflicts();
    }

    @Override
    public boolean hasConflicts()
    {
        checkNotClosed();
        return isSyncableDeleted() ? false : doHasConflicts();
    }

    /**
     * True when either this dataset was marked deleted or the whole store has been cleared.
     */
    private boolean isSyncableDeleted()
    {
        return mDeleted || mDataStore.isDeleted();
    }

    /**
     * Reports only this dataset's own flag, unlike isSyncableDeleted, which also consults the
     * store.
     */
    boolean isDeleted()
    {
        return mDeleted;
    }

    /**
     * Taking the lock makes this wait for any running flush, reset, fetch or close, so the next
     * one sees the flag.
     */
    void setDeleted()
    {
        synchronized (mDiskLock)
        {
            mDeleted = true;
        }
    }

    /**
     * Order decides the error: a dataset deleted on the cloud gives SyncableDeletedException, a
     * cleared store gives IllegalStateException.
     */
    private void checkNotDeleted() throws SyncableDeletedException
    {
        Checks.checkFalse(mDeleted, SyncableDeletedException.class, getName() + " was deleted on cloud");
        Checks.checkFalse(mDataStore.isDeleted(), IllegalStateException.class, "Datastore has been cleared");
    }

    /**
     * doClose, doFetch, doFlush and doReset are called while holding mDiskLock; the remaining
     * hooks are called without it, after only the closed and deleted checks.
     */
    protected abstract void doClose();

    protected abstract void doFetch();

    protected abstract void doFlush();

    protected abstract void doReset();

    protected abstract Future<Boolean> doSynchronize();

    protected abstract Future<Boolean> doUpload();

    protected abstract Future<Boolean> doDownload();

    protected abstract Set<Conflict<E>> doGetConflicts();

    protected abstract boolean doHasConflicts();
}
