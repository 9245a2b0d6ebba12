package com.amazon.device.sync.deferred;

import com.amazon.device.sync.gear.RetryPolicy;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Deferred class provides functionality to chain asynchronous tasks together, run tasks with or
 * without return values, and allow callbacks to fire upon task completion.
 *
 * @param <T> the type of object that will be returned on Deferred.get(). Otherwise, a Void type
 *            should be used (this can be returned as null).
 */
public class Deferred<T> extends FutureTask<T> implements Observer {
    /**
     * Runnable used when the Deferred is created already holding a value.
     */
    private static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {}
    };

    /**
     * Reference to the scheduled executor that will accept and manage enqueued tasks.
     */
    protected final ScheduledExecutorService mExecutor;

    /**
     * Created Deferred objects listen for when the parent Deferred in a chain is done prior to
     * performing work.
     */
    private final DeferredObservable mDone;

    protected final RetryPolicy mRetryPolicy;

    /**
     * Create a Deferred that signals completion on execution.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred.
     * @param value The value to set the Future with to signal completion.
     */
    public Deferred(ScheduledExecutorService executor, T value) {
        this(executor, NO_OP, RetryPolicy.NONE);
        set(value);
    }

    /**
     * Create a Deferred that runs a Runnable without producing a value.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred.
     * @param fn Runnable to perform only when attached to an upstream Deferred that is done.
     */
    public Deferred(ScheduledExecutorService executor, Runnable fn) {
        this(executor, fn, RetryPolicy.NONE);
    }

    /**
     * Create a Deferred that runs a Runnable without producing a value.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred.
     * @param fn Runnable to perform only when attached to an upstream Deferred that is done.
     * @param retryPolicy The policy to follow on task failure.
     */
    public Deferred(ScheduledExecutorService executor, Runnable fn, RetryPolicy retryPolicy) {
        super(fn, null);
        mExecutor = executor;
        mDone = new DeferredObservable();
        mRetryPolicy = retryPolicy;
    }

    /**
     * Create a Deferred that will wait to execute until upstream work has finished. If the upstream
     * has any arguments for the Callable, they should be specified via lambda. Upon execution the
     * return value of the Deferred will be the return value of the Callable.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred.
     * @param fn A Callable object to be executed on completion of upstream work.
     */
    public Deferred(ScheduledExecutorService executor, Callable<T> fn) {
        this(executor, fn, RetryPolicy.NONE);
    }

    /**
     * Create a Deferred that will wait to execute until upstream work has finished. If the upstream
     * has any arguments for the Callable, they should be specified via lambda. Upon execution the
     * return value of the Deferred will be the return value of the Callable.
     * @param executor ScheduledExecutorService responsible for scheduling tasks attached to the
     *                 Deferred.
     * @param fn A Callable object to be executed on completion of upstream work.
     * @param retryPolicy The policy to follow on task failure.
     */
    public Deferred(ScheduledExecutorService executor, Callable<T> fn, RetryPolicy retryPolicy) {
        super(fn);
        mExecutor = executor;
        mDone = new DeferredObservable();
        mRetryPolicy = retryPolicy;
    }

    /**
     * Attaches a Runnable to the callback chain of this Deferred. Will not trigger until all
     * upstream deferred objects have signaled completed work. Does not provide output to the
     * chained task.
     * @param fn the Runnable to execute on completion of the deferred.
     * @param <U> the type of the Deferred that is returned.
     * @return a Deferred object chained to the current deferred and parameterized by the return
     *      type of this chained call.
     */
    public <U> Deferred<U> then(Runnable fn) {
        return then(fn, RetryPolicy.NONE);
    }

    /**
     * Attaches a Runnable to the callback chain of this Deferred. Will not trigger until all
     * upstream deferred objects have signaled completed work. Does not provide output to the
     * chained task.
     * @param fn the Runnable to execute on completion of the deferred.
     * @param retryPolicy the policy to follow on task failure.
     * @param <U> the type of the Deferred that is returned.
     * @return a Deferred object chained to the current deferred and parameterized by the return
     *      type of this chained call.
     */
    public <U> Deferred<U> then(Runnable fn, RetryPolicy retryPolicy) {
        Deferred<U> ret = new Deferred<>(mExecutor, fn, retryPolicy);
        onDone(ret);
        return ret;
    }

    /**
     * Attaches a Callable to the callback chain of this Deferred. Will not trigger until all
     * upstream deferred objects have signaled completed work. Does not provide direct output to
     * the chained task.
     * @param fn the Callable to execute on completion of the deferred.
     * @param <U> the return type of the input Callable.
     * @return a Deferred object chained to the current deferred and parameterized by the return
     *      type of this chained call.
     */
    public <U> Deferred<U> then(Callable<U> fn) {
        return then(fn, RetryPolicy.NONE);
    }

    /**
     * Attaches a Callable to the callback chain of this Deferred. Will not trigger until all
     * upstream deferred objects have signaled completed work. Does not provide direct output to
     * the chained task.
     * @param fn the Callable to execute on completion of the deferred.
     * @param retryPolicy the policy to follow on task failure.
     * @param <U> the return type of the input Callable.
     * @return a Deferred object chained to the current deferred and parameterized by the return
     *      type of this chained call.
     */
    public <U> Deferred<U> then(Callable<U> fn, RetryPolicy retryPolicy) {
        Deferred<U> ret = new Deferred<>(mExecutor, fn, retryPolicy);
        onDone(ret);
        return ret;
    }

    /**
     * Attaches a Function to the callback chain of this Deferred. Will not trigger until all
     * upstream deferred objects have signaled completed work. Provides output to the chained task.
     * @param fn the Function to execute on completion of the deferred.
     * @param <U> the return type of the input Function.
     * @return a Deferred object chained to the current deferred and parameterized by the return
     *      type of this chained call.
     */
    public <U> Deferred<U> then(final Function<T, U> fn) {
        return then(new Callable<U>() {
            @Override
            public U call() throws Exception {
                return fn.apply(get());
            }
        }, RetryPolicy.NONE);
    }

    /**
     * Attaches a Function to the callback chain of this Deferred. Will not trigger until all
     * upstream deferred objects have signaled completed work. Provides output to the chained task.
     * @param fn the Function to execute on completion of the deferred.
     * @param retryPolicy the policy to follow on task failure.
     * @param <U> the return type of the input Function.
     * @return a Deferred object chained to the current deferred and parameterized by the return
     *      type of this chained call.
     */
    public <U> Deferred<U> then(final Function<T, U> fn, RetryPolicy retryPolicy) {
        return then(new Callable<U>() {
            @Override
            public U call() throws Exception {
                return fn.apply(get());
            }
        }, retryPolicy);
    }

    /**
     * Helper to add a function to the callback chain for this object that, on completion, returns
     * data into a DeferredCollection, whose value can be defined as a Collection of outputs of type
     * U.
     * @param fn The Callable that returns a collection of type U.
     * @param <U> The type of the elements of the collection.
     * @return A DeferredCollection whose data, when complete, will be a collection of type U
     *         provided by fn.
     */
    public <U> DeferredCollection<U> thenCollection(Callable<Collection<U>> fn) {
        DeferredCollection<U> ret = new DeferredCollection<>(mExecutor, fn);
        onDone(ret);
        return ret;
    }

    /**
     * Helper to add a function to the callback chain for this object that, on completion, returns
     * data into a DeferredCollection, whose value can be defined as a Collection of outputs of type
     * U.
     * @param fn The Callable that returns a collection of type U.
     * @param retryPolicy The policy to follow on task failure.
     * @param <U> The type of the elements of the collection.
     * @return A DeferredCollection whose data, when complete, will be a collection of type U
     *         provided by fn.
     */
    public <U> DeferredCollection<U> thenCollection(
            Callable<Collection<U>> fn, RetryPolicy retryPolicy) {
        DeferredCollection<U> ret = new DeferredCollection<>(mExecutor, fn, retryPolicy);
        onDone(ret);
        return ret;
    }

    /**
     * Helper function to combine two callback branches into one DeferredPair. Will trigger on
     * completion of both branches.
     * @param first Callable to run on first upstream
     * @param second Callable to run on second upstream
     * @param <R> the type of the first Callable's return type
     * @param <S> the type of the second Callable's return type
     * @return DeferredPair whose result can be accessed to access each upstream result
     */
    public <R, S> DeferredPair<R, S> then(Callable<R> first, Callable<S> second) {
        return DeferredPair.both(mExecutor, then(first), then(second));
    }

    /**
     * Helper function to combine two callback branches into one DeferredPair. Will trigger on
     * completion of both branches.
     * @param first Callable to run on first upstream
     * @param second Callable to run on second upstream
     * @param retryPolicy The policy to follow on task failure.
     * @param <R> the type of the first Callable's return type
     * @param <S> the type of the second Callable's return type
     * @return DeferredPair whose result can be accessed to access each upstream result
     */
    public <R, S> DeferredPair<R, S> then(Callable<R> first, Callable<S> second,
                                          RetryPolicy retryPolicy) {
        return DeferredPair.both(mExecutor, then(first, retryPolicy), then(second, retryPolicy));
    }

    /**
     * Adds an Observer o to the list of objects to notify of Deferred complete.
     * @param o Observer object that will get notified on completion.
     */
    void onDone(Observer o) {
        synchronized (mDone) {
            if (isDone()) {
                // If already done, perform the operation now. Prevents race conditions where the
                // object is added while the object is getting marked done and won't trigger.
                o.update(mDone, null);
            } else {
                mDone.addObserver(o);
            }
        }
    }

    /**
     * Implementation of Observer interface, schedules this Deferred when upstream is done.
     * @param observable The observable class passed down, should be an instance of DeferredObservable.
     * @param object Unused.
     */
    @Override
    public void update(Observable observable, Object object) {
        mExecutor.schedule(this, mRetryPolicy.getWaitTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Completes the future with the exception only if the retry policy does not allow a retry.
     * @param t the failure of the task.
     */
    @Override
    protected void setException(Throwable t) {
        if (!mRetryPolicy.canRetry(t)) {
            super.setException(t);
        }
    }

    /**
     * Runs the task and, if it did not complete, schedules it again after the retry policy's
     * wait time.
     */
    @Override
    public void run() {
        super.run();
        if (!isDone()) {  // indicates a retryable error occurred in running the task
            mExecutor.schedule(this, mRetryPolicy.getWaitTime(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Callback on the Future being done, whether with a result, a non-retryable exception or by
     * cancellation. Notifies all observers.
     */
    @Override
    protected void done() {
        synchronized (mDone) {
            mDone.setChanged();
            mDone.notifyObservers();
        }
    }

}
