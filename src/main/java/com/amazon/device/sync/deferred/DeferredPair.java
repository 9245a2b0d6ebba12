package com.amazon.device.sync.deferred;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper on a Deferred object to emulate both a future and callback. Makes the callback contingent
 * on completion of both input Deferreds before executing.
 * @param <T> Type of deferred on the left.
 * @param <U> Type of deferred on the right.
 */
public final class DeferredPair<T, U> implements Observer {
    private final ScheduledExecutorService mExecutor;
    private final DeferredObservable mDone;
    private final Deferred<T> mFirst;
    private final Deferred<U> mSecond;
    private final AtomicInteger mPending;

    /**
     * Create a DeferredPair that waits for two upstream Deferreds.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred objects originally.
     * @param first The first upstream Deferred
     * @param second The second upstream Deferred
     */
    private DeferredPair(ScheduledExecutorService executor, Deferred<T> first, Deferred<U> second) {
        mExecutor = executor;
        mDone = new DeferredObservable();
        mFirst = first;
        mSecond = second;
        mPending = new AtomicInteger(2);
    }

    /**
     * Creates a DeferredPair that is done once both input Deferreds are done.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred objects originally.
     * @param first The first upstream Deferred
     * @param second The second upstream Deferred
     * @return the DeferredPair observing both upstream Deferreds.
     */
    static <T, U> DeferredPair<T, U> both(ScheduledExecutorService executor,
                                          Deferred<T> first, Deferred<U> second) {
        DeferredPair<T, U> dp = new DeferredPair<>(executor, first, second);
        first.onDone(dp);
        second.onDone(dp);
        return dp;
    }

    /**
     * Helper function to chain a callback that runs when both branches complete, and does not take
     * a return value from the upstream when running the Callable.
     * @param fn the Callable to execute on completion of both objects.
     * @param <R> the type of the return value for this callback.
     * @return A Deferred object representing the work done in the input callable.
     */
    public <R> Deferred<R> then(Callable<R> fn) {
        Deferred<R> ret = new Deferred<>(mExecutor, fn);
        onDone(ret);
        return ret;
    }

    /**
     * Chains a Deferred that, once both branches complete, yields the result of the first
     * upstream Deferred.
     * @return A Deferred object holding the first upstream result.
     */
    public Deferred<T> thenFirst() {
        return then(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return mFirst.get();
            }
        });
    }

    /**
     * Chains a Deferred that, once both branches complete, yields the result of the second
     * upstream Deferred.
     * @return A Deferred object holding the second upstream result.
     */
    public Deferred<U> thenSecond() {
        return then(new Callable<U>() {
            @Override
            public U call() throws Exception {
                return mSecond.get();
            }
        });
    }

    /**
     * Getter for the inner Deferred object on the first upstream
     * @return the left Deferred of the two being handled.
     */
    public Deferred<T> getFirst() {
        return mFirst;
    }

    /**
     * Getter for the inner Deferred object on the second upstream
     * @return the right Deferred of the two being handled.
     */
    public Deferred<U> getSecond() {
        return mSecond;
    }

    /**
     * Listener for observables to the input Deferred objects. Will only mark itself as done and
     * notify observers once both upstream Deferreds are done.
     * @param observable Observable that got marked done
     * @param o Unused.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (mPending.decrementAndGet() <= 0) {
            synchronized (mDone) {
                mDone.setChanged();
                mDone.notifyObservers();
            }
        }
    }

    /**
     * Internal function to either notify the input Observer immediately (if already complete) or
     * on completion of both tasks in the Deferred pair.
     * @param o Observer to update when the task is complete
     */
    void onDone(Observer o) {
        synchronized (mDone) {
            if (mPending.get() <= 0) {
                o.update(mDone, null);
            } else {
                mDone.addObserver(o);
            }
        }
    }
}
