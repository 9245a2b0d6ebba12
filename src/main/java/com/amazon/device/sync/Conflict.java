package com.amazon.device.sync;

/**
 * This class represents a differential conflict to a record.
 * The local and cloud values may be null.
 *
 * @param <T> Record Model Type parameter.
 */
public class Conflict<T> {

    private final T mLocal;
    private final boolean mLocalDeleted;
    private final T mCloud;
    private final boolean mCloudDeleted;

    public Conflict(T local, boolean localDeleted, T cloud, boolean cloudDeleted) {
        mLocal = local;
        mLocalDeleted = localDeleted;
        mCloud = cloud;
        mCloudDeleted = cloudDeleted;
    }


    /**
     * Retrieve the local value for this conflict
     *
     * @return The local value. This may be null.
     */
    public T getLocal() {
        return mLocal;
    }

    /**
     * Returns whether local record has been deleted
     *
     * @return Whether Local has been deleted (<code>true</code>) or not (<code>false</code>)
     */
    public boolean isLocalDeleted() {
        return mLocalDeleted;
    }

    /**
     * Retrieve the cloud value for this conflict.
     *
     * @return the cloud value. This may be null.
     */
    public T getCloud() {
        return mCloud;
    }

    /**
     * Return whether cloud record has been deleted
     *
     * @return Whether cloud has been deleted or not
     */
    public boolean isCloudDeleted() {
        return mCloudDeleted;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object another) {

        if (!(another instanceof Conflict<?>)) {
            return false;
        }
        Conflict<T> anotherConflict = (Conflict<T>) another;
        if (mLocal == null) {
            if (anotherConflict.getLocal() != null || mLocalDeleted != anotherConflict.isLocalDeleted()) {
                return false;
            }
        } else if (!mLocal.equals(anotherConflict.getLocal()) || mLocalDeleted != anotherConflict.isLocalDeleted()) {
            return false;
        }

        if (mCloud == null) {
            if (anotherConflict.getCloud() != null || mCloudDeleted != anotherConflict.isCloudDeleted()) {
                return false;
            }
        } else if (!mCloud.equals(anotherConflict.getCloud()) || mCloudDeleted != anotherConflict.isCloudDeleted()) {
            return false;
        }
        return true;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 53;
        int result = 1;
        result = prime * result + ((mLocal == null) ? 0 : mLocal.hashCode());
        result = prime * result + ((mLocalDeleted) ? 1 : 0);
        result = prime * result + ((mCloud == null) ? 0 : mCloud.hashCode());
        result = prime * result + ((mCloudDeleted) ? 1 : 0);
        return result;
    }
}
