/*
 * Holds the state shared by sync operations run through ParallelNetworkOperationsExecutor: an id,
 * a description, a sync direction, an action scope and a log. The constructor rejects null values,
 * subclasses supply the actual work, and the base class turns the description and direction into
 * the local-store error. Equality depends on class, direction and scope alone.
 */
package com.amazon.device.sync;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.LocalStoreException;
import com.amazon.device.sync.failures.WhispersyncClientException;

/**
 * Base class for concrete Sync operations
 */
abstract class SyncOperation extends ParallelNetworkOperationsExecutor.Operation {
    protected final int  mId;
    protected final String           mDescription;
    protected final WhispersyncClientException.SyncDirection    mSyncDirection;
    protected final Synchronizer.SyncActionScope  mSyncActionScope;

    protected final DCPLog mLog;

    protected SyncOperation(int id,
                            String description,
                            WhispersyncClientException.SyncDirection syncDirection,
                            Synchronizer.SyncActionScope syncActionScope,
                            DCPLog log) {
        // Each check throws IllegalArgumentException with the given message when its value is
        // null.
        Checks.checkNotNull(id,
                            IllegalArgumentException.class,
                            "Id cannot be null");
        Checks.checkNotNull(description,
                            IllegalArgumentException.class,
                            "Description cannot be null");
        Checks.checkNotNull(syncDirection,
                            IllegalArgumentException.class,
                            "Sync Direction cannot be null");
        Checks.checkNotNull(syncActionScope,
                            IllegalArgumentException.class,
                            "Sync Action Scope cannot be null");
        Checks.checkNotNull(log,
                            IllegalArgumentException.class,
                            "Log cannot be null");
        mId = id;
        mDescription = description;
        mSyncDirection = syncDirection;
        mSyncActionScope = syncActionScope;
        mLog = log;
    }

    @Override
    protected String getDescription() {
        return mDescription;
    }

    int getId() {
        return mId;
    }

    @Override
    protected LocalStoreException generateLocalStoreException() {
        // Builds the error from the description and direction, passing null as the second
        // argument.
        return new LocalStoreException(mDescription,
                                              null,
                                              mSyncDirection);
    }

    /**
     * Id and description are left out, so two operations of the same class, direction and scope
     * are equal and a set or map keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SyncOperation that = (SyncOperation) o;

        if ( mSyncActionScope != that.mSyncActionScope ) return false;
        if ( mSyncDirection != that.mSyncDirection ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal operations share a hash code;
        // example: direction hash d and scope hash s give 31*d + s.
        int result = mSyncDirection.hashCode();
        result = 31 * result + mSyncActionScope.hashCode();
        return result;
    }
}
