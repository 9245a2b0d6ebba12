package com.amazon.dcp.framework;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that is already done with a result when it is created.
 */
public final class FinishedFuture<T> implements Future<T> {

    private final T mResult;

    private FinishedFuture(T result) {
        mResult = result;
    }

    /**
     * @param result The result of the future.
     * @return A future that is done and gives <code>result</code>.
     */
    public static <T> FinishedFuture<T> completed(T result) {
        return new FinishedFuture<T>(result);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return mResult;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return mResult;
    }
}
