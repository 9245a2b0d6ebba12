package com.amazon.device.sync.rpc;

/**
 * This is a simple wrapper class that brings the RPC caller of a dataset and its links into a common location.
 */
public class DatasetRPCWrapper<T> {
    private final T mLinks;
    private final DatasetRPC mRPC;

    /**
     * Creates a simple wrapper around a set of data to return.
     *
     * @param rpc the RPC caller for this dataset
     * @param links Links for this dataset.
     */
    public DatasetRPCWrapper(final DatasetRPC rpc, final T links) {
        mLinks = links;
        mRPC = rpc;
    }

    /**
     * Gets the RPC manager this object returns
     *
     * @return the RPC manager this object returns
     */
    public DatasetRPC getRPC() {
        return mRPC;
    }

    /**
     * Returns the links to the dataset that this set uses
     *
     * @return the links held by this wrapper
     */
    public T getLinks() {
        return mLinks;
    }

}
