/*
 * Holds the outcome of an operation that finishes elsewhere. The producer reports the outcome
 * through onCompleted, onException or onCancelled, and callers of get block until one of those
 * releases a one-shot latch. Every field is read and written under mLock, but the latch is awaited
 * outside it. cancel only records a flag, which the producer can read through isCancelRequested,
 * and it does not release the latch.
 */
package com.amazon.dcp.framework;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Future} that results from an asynchronous operation that is completed externally.
 */
public class ManualFuture<T> implements Future<T> {
    private final Object mLock = new Object[0];

    /**
     * Starts at one, so the first completion call releases every waiting get, and later countDown
     * calls have no effect.
     */
    private final CountDownLatch mExecutionLatch = new CountDownLatch(1);

    private boolean mDone = false;
    private boolean mCancelRequested = false;
    private boolean mCancelReturnValue = false;

    private boolean mCancelled = false;

    private T mResult = null;
    private Exception mException = null;

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        synchronized (mLock) {
            // This is computed before mCancelRequested is set, so a first cancel on an unfinished
            // future returns true. A later call returns false and overwrites what isCancelled
            // reports.
            mCancelReturnValue = !isCompleted();
            mCancelRequested = true;
            return mCancelReturnValue;
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized (mLock) {
            return mCancelReturnValue;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (mLock) {
            return isCompleted();
        }
    }

    private boolean isCompleted() {
        return mDone || mCancelRequested;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        mExecutionLatch.await();
        return getResult();
    }

    @Override
    public T get(final long timeout, final TimeUnit timeUnit) throws InterruptedException,
            ExecutionException, TimeoutException {
        if (!mExecutionLatch.await(timeout, timeUnit)) {
            throw new TimeoutException();
        }

        return getResult();
    }

    private T getResult() throws ExecutionException {
        synchronized (mLock) {
            // Cancellation takes precedence over a stored exception, which takes precedence over
            // the result, and a null result comes back as null.
            if (mCancelled) {
                throw new CancellationException();
            }
            if (mException != null) {
                throw new ExecutionException(mException);
            }
            return mResult;
        }
    }

    public void onCompleted(final T result) {
        synchronized (mLock) {
            mDone = true;
            mResult = result;
        }
        // Counted down after the lock is released, so a woken getter finds the fields already
        // written. A second completion call still overwrites mResult.
        mExecutionLatch.countDown();
    }

    public void onException(final Exception exception) {
        synchronized (mLock) {
            mDone = true;
            mException = exception;
        }
        mExecutionLatch.countDown();
    }

    public void onCancelled() {
        synchronized (mLock) {
            mCancelled = true;
        }
        mExecutionLatch.countDown();
    }

    /**
     * Returns true if a concurrent call to {@link #cancel(boolean)} has occurred, or if cancel
     * was called in the past.
     */
    public boolean isCancelRequested() {
        synchronized (mLock) {
            return mCancelRequested;
        }
    }
}
