package com.amazon.device.sync.deferred;

import com.amazon.device.sync.gear.RetryPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for holding onto a collection or list of objects (a singleton is fine). A collection can
 * be chained to run a function on each of the objects using thenWithEach
 * @param <T> the type of objects contained in the final collection.
 */
public class DeferredCollection<T> extends Deferred<Collection<T>> {
    public DeferredCollection(ScheduledExecutorService executor, Callable<Collection<T>> fn) {
        super(executor, fn);
    }

    public DeferredCollection(ScheduledExecutorService executor, Callable<Collection<T>> fn,
                              RetryPolicy retryPolicy) {
        super(executor, fn, retryPolicy);
    }

    /**
     * Create a DeferredCollection whose Callable returns a given collection.
     * @param executor Executor to pass on for future onDone calls.
     * @param collection Object to set on return from the used Callable
     */
    DeferredCollection(ScheduledExecutorService executor, final Collection<T> collection) {
        super(executor, new Callable<Collection<T>>() {
            @Override
            public Collection<T> call() throws Exception {
                return collection;
            }
        });
    }

    /**
     * Run a non-blocking task on each element in the collection, and make the work done callback
     * of the returned DeferredCollection be contingent on all individual elements being done.
     * @param fn An input function to run on each element in the collection. Return values can be
     *           made available via the returned collection.
     * @param <U> The return type of the function to be applied to each element.
     * @return A DeferredCollection that requires all elements to return before marking itself done.
     */
    public <U> DeferredCollection<U> thenWithEach(Function<T, U> fn) {
        return thenWithEach(fn, RetryPolicy.NONE);
    }

    /**
     * Run a non-blocking task on each element in the collection, and mark the returned
     * DeferredCollection as done when all elements are done.
     * @param fn An input function to run on each element in the collection. Return values can be
     *           made available via the returned collection.
     * @param retryPolicy RetryPolicy to follow on failure
     * @param <U> The return type of the function to be applied to each element.
     * @return A DeferredCollection that requires all elements to return before marking itself done.
     */
    public <U> DeferredCollection<U> thenWithEach(final Function<T, U> fn,
                                                  final RetryPolicy retryPolicy) {
        final List<U> outputs = Collections.synchronizedList(new ArrayList<U>());
        final DeferredCollection<U> gather = new DeferredCollection<>(mExecutor, outputs);
        Deferred<Void> scatter = scatter(fn, retryPolicy, gather, outputs);
        onDone(scatter);
        return gather;
    }

    /**
     * Helper method to accept an intermediary step in branching work on a DeferredCollection using
     * each element's value. It will perform the work in the function on each individual element,
     * and call the next asynchronous part when every element is done.
     * @param fn Function to apply to each input.
     * @param retryPolicy RetryPolicy to follow on failure
     * @param gather Future that will run the next step once all individual inputs are completed.
     * @param outputs The collection object to add on after each function completion.
     * @param <U> The return type of the function.
     * @return A Deferred object waiting for the upstream collection object to be completed.
     */
    <U> Deferred<Void> scatter(final Function<T, U> fn, final RetryPolicy retryPolicy,
                               final DeferredCollection<U> gather, final List<U> outputs) {
        return new Deferred<>(mExecutor, new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    gather.cancel(true);
                } else {
                    Collection<T> inputs;
                    try {
                        inputs = get();
                    } catch (Exception e) {
                        gather.setException(e);
                        return;
                    }
                    if (inputs.isEmpty()) {
                        gather.set(outputs);
                        return;
                    }
                    final AtomicInteger pending = new AtomicInteger(inputs.size());
                    for (final T input : inputs) {
                        final Deferred<U> task = new Deferred<>(mExecutor, new Callable<U>() {
                            @Override
                            public U call() throws Exception {
                                U output = fn.apply(input);
                                outputs.add(output);
                                return output;
                            }
                        }, retryPolicy);
                        task.then(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    task.get();
                                } catch (Exception e) {
                                    gather.setException(e);
                                    return;
                                }
                                if (pending.decrementAndGet() <= 0) {
                                    gather.set(outputs);
                                }
                            }
                        });
                        mExecutor.schedule(task, retryPolicy.getWaitTime(), TimeUnit.MILLISECONDS);
                    }
                }
            }
        });
    }
}
