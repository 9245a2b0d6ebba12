package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.device.sync.platform.WhispersyncConfig;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An extension of {@link ParallelNetworkOperationsExecutor} that allows operations to add additional operations to a
 * future.
 */
class ListenableNetworkOperationsExecutor extends ParallelNetworkOperationsExecutor {
    private final ExecutorService mOperationsExecutorService;
    private final Object mClassLock = new Object[0];

    public ListenableNetworkOperationsExecutor(Context context, ConnectivityManagerWrapper connectivityManager,
            SystemWrapper systemWrapper, DCPLog log, WhispersyncConfig whispersyncConfig) {
        super(context, connectivityManager, systemWrapper, log, whispersyncConfig);
        this.mOperationsExecutorService =
                Executors.newFixedThreadPool(whispersyncConfig.getNetworkOperationsThreadPoolSize());
    }

    /**
     * Adds an operation and any subsequent operations that are added as a result of the first operation being
     * executed. This operation will be performed as soon as there is an available thread in the thread pool.
     *
     * @param operation the operation to add to the pool
     * @return a future that will be marked done when the operation and all chained operations are complete.
     */
    public Future<Boolean> addOperation(ListenableOperation operation) {
        CountDownFuture countDownFuture = new CountDownFuture();
        submitOperation(operation, countDownFuture);
        return countDownFuture;
    }

    private void incrementAndSubmitOperation(ListenableOperation operation, CountDownFuture future) {
        future.incrementCount();
        submitOperation(operation, future);
    }

    private void submitOperation(final ListenableOperation operation, final CountDownFuture future) {
        mOperationsExecutorService.submit(new Runnable(){
            public void run() {
                // short circuiting execution once the future is done.
                if (future.isDone()) {
                    return;
                }
                try {
                    Future<Boolean> executionFuture = addOperation(operation.getOperation());
                    boolean success;
                    try {
                        success = executionFuture.get();
                    } catch (ExecutionException e) {
                        future.onException((Exception) e.getCause());
                        return;
                    }

                    if (success) {
                        List<ListenableOperation> newOperations = operation.onExecutionSuccessful();
                        for (ListenableOperation op : newOperations) {
                            incrementAndSubmitOperation(op, future);
                        }
                        future.decrementCount();
                    } else {
                        future.onCompleted(false);
                    }
                } catch (Exception e) {
                    //if an exception is thrown from onExecutionSuccessful, this handles that.
                    future.onCompleted(false);
                }
            }
        });
    }

    private static class CountDownFuture extends ManualFuture<Boolean> {
        private final AtomicInteger mAtomicInteger = new AtomicInteger(1);

        public void incrementCount() {
            if (mAtomicInteger.get() == 0) {
                throw new IllegalStateException("Incrementing CountDownFuture after it reached zero.");
            }
            mAtomicInteger.incrementAndGet();
        }

        public void decrementCount() {
            int count = mAtomicInteger.decrementAndGet();
            if (count == 0) {
                onCompleted(true);
            }
        }
    }

    /**
     * An operation that can optionally create follow-up operations upon execution success.
     */
    public static class ListenableOperation {
        private final Operation mOperation;

        /**
         * Creates a new listenable operation from the provided operation.
         *
         * @param operation the operation to execute
         */
        public ListenableOperation(Operation operation) {
            this.mOperation = operation;
        }

        /**
         * Returns an empty list of operations. Designed to be overridden if more operations need to be added.
         *
         * @return an empty list. Override this method to return a list of operations to execute.
         */
        public List<ListenableOperation> onExecutionSuccessful() {
            return Collections.emptyList();
        }

        protected Operation getOperation() {
            return mOperation;
        }
    }
}
