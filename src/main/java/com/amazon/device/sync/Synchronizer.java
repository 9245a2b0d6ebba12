package com.amazon.device.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.device.sync.ListenableNetworkOperationsExecutor.ListenableOperation;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.Reason;
import com.amazon.whispersync.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to synchronize the data.
 */
final class Synchronizer {

    private static final Object LOCK = new Object[0];

    private static Synchronizer sInstance = null;

    /**
     * An enum to filter records by arbitrary Sync action scopes.
     */
    public enum SyncActionScope {
        /**
         * Subscriptions scope.
         */
        SUBSCRIPTIONS,

        /**
         * Datasets scope.
         */
        DATASETS,

        /**
         * Records scope.
         */
        RECORDS,

        /**
         * Datasets and Records scope.
         */
        DATASETS_AND_RECORDS,
    }

    private final AtomicInteger mOperationsIdentifier = new AtomicInteger(1);

    private final ExecutorService mExecutorService;

    private final ListenableNetworkOperationsExecutor mExecutor;

    @Inject
    private Context mContext;

    @Inject
    private DCPLog mLog;

    @Inject
    private ConnectivityManagerWrapper mConnectivityManagerWrapper;

    @Inject
    private SystemWrapper mSystemWrapper;

    @Inject
    private WhispersyncConfig mWhispersyncConfig;

    private boolean mIsSubscribedToDirectory;

    private Synchronizer(Context context) {
        mExecutorService = Executors.newCachedThreadPool();

        // the instance of Context injected by Robo Guice is stored in mContext
        // and will be used to construct Synchronizer and used to construct executor
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);

        mExecutor = new ListenableNetworkOperationsExecutor(mContext, mConnectivityManagerWrapper,
                mSystemWrapper, mLog, mWhispersyncConfig);

        mIsSubscribedToDirectory = false;
    }

    /**
     * Used to initialize for the first time or to re-initialize.
     * @param context the context.
     * @param initializationTask the task to be executed on initialization.
     */
    public static void initialize(Context context, Runnable initializationTask) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new Synchronizer(context);
                sInstance.performInitializationTask(initializationTask);
            }
        }
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Returns an instance of the {@code Synchronizer}.
     * Throws {@link IllegalStateException} if {@code initialize} has not been called in the current process.
     */
    public static Synchronizer getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                throw new IllegalStateException("Synchronizer is not initialized");
            }

            return sInstance;
        }
    }

    /**
     * Initializer for unit tests.
     */
    @SuppressWarnings("unused")
    public static void initializeForUTs(Context context) {
        synchronized (LOCK) {
            if (sInstance != null) {
                sInstance.stop();

                // give away pending thread from previous test
                sInstance = null;
            }
            initialize(context, null);
        }
    }

    private void performInitializationTask(final Runnable initializationTask) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (initializationTask != null) {
                    initializationTask.run();
                }
                onInitializationCompleted();
            }
        });
    }

    private void onInitializationCompleted() {
        mExecutor.start();
    }

    /**
     * Synchronizes all data related to the specified namespace between client and server.
     * Resolves all operations needed to make data between the client and server match for the
     * specified namespace.
     * @param namespace the namespace
     * @return {@link Future} that will be resolved as soon as {@code synchronizeAll} can be called
     *         again for this namespace. The returned result indicates whether the operation was
     *         executed successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> synchronizeAll(String namespace) {
        Future<Boolean> uploadFuture = uploadAll(namespace);
        Future<Boolean> downloadFuture = downloadAll(namespace);
        return combineFutures(uploadFuture, downloadFuture);
    }

    /**
     * Uploads all data related to the specified namespace to the server. If no data on local located,
     * upload operation will be omitted.
     * @param namespace the namespace
     * @return {@link Future} that will be resolved as soon as {@code uploadAll} can be called
     *         again for this namespace. The returned result indicates whether the operation was
     *         executed successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> uploadAll(final String namespace) {
        createDirectorySubscription();

        // The executor will be call sendRecords() if and only if sendDatasets() is successful.
        return addOperation(
                new ListenableOperation(
                        new SendDatasetsSyncOperation(getNextId(), namespace, mLog)) {
                    @Override
                    public List<ListenableOperation> onExecutionSuccessful() {
                        // Each dataset requires a separate record sync operation (the server-side
                        // handles conflict resolution between the records on a per-dataset basis.
                        // So, the individual per-dataset sync operations must be done in conjuction
                        // with the ParallelNetworkOperationsExecutor, and not with
                        // SyncMultipleDatasetsOperation.
                        // IMPORTANT: datasets not being marked for sync will be ignored

                        //TODO: new GetPendingRecordsFromAllDatasetsDbOperation should be extracted
                        // to abstract class and injected in specific class with dependencies
                        Map<String, Map<String, Set<Record>>> pendingRecordsMap;
                        GetPendingRecordsFromAllDatasetsDbOperation
                                getPendingRecordsFromAllDatasetsDbOperation =
                                new GetPendingRecordsFromAllDatasetsDbOperation(mContext);
                        pendingRecordsMap = getPendingRecordsFromAllDatasetsDbOperation.execute();

                        List<ListenableOperation> nextOperations;
                        Map<String, Set<Record>> recordsPerDataset = pendingRecordsMap.get(namespace);

                        if (recordsPerDataset != null) {
                            nextOperations = new ArrayList<ListenableOperation>(
                                    recordsPerDataset.keySet().size());

                            for (String datasetName : recordsPerDataset.keySet()) {
                                nextOperations.add(new ListenableOperation(
                                        new SendRecordsSyncOperation(getNextId(), namespace, datasetName, mLog)));
                            }
                        } else {
                            nextOperations = Collections.emptyList();
                        }

                        return nextOperations;
                    }
                });
    }

    /**
     * Downloads all data related to the specified namespace from the server. If no data downloaded,
     * fetch operation will be omitted. Thus the returning result indicating failure to the user.
     * @param namespace the namespace
     * @return {@link Future} that will be resolved as soon as {@code downloadAll} can be called
     *         again for this namespace. The returned result indicates whether the operation was
     *         executed successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> downloadAll(final String namespace) {
        createDirectorySubscription();

        // The executor will be call fetchRecords() if and only if fetchDatasets() is successful.
        return addOperation(
                new ListenableOperation(new FetchDatasetsSyncOperation(getNextId(), mLog)) {
                    @Override
                    public List<ListenableOperation> onExecutionSuccessful() {
                        // Each dataset requires a separate record fetch operation (the server-side
                        // handles conflict resolution between the records on a per-dataset basis.
                        // So, the individual per-dataset fetch operations must be done in conjuction
                        // with the ParallelNetworkOperationsExecutor, and not with
                        // FetchMultipleDatasetsOperation.
                        // IMPORTANT: datasets not being marked for download will be ignored

                        //TODO: new GetDatasetsThatNeedDownloadDbOperation should be extracted
                        // to abstract class and injected in specific class with dependencies
                        GetDatasetsThatNeedDownloadDbOperation getDatasetsThatNeedDownloadDbOperation;
                        getDatasetsThatNeedDownloadDbOperation =
                                new GetDatasetsThatNeedDownloadDbOperation(mContext, namespace);
                        Map<String, Dataset> datasetsToFetch = getDatasetsThatNeedDownloadDbOperation.execute();

                        List<ListenableOperation> nextOperations = new ArrayList<ListenableOperation>(datasetsToFetch.size());

                        for (String datasetName : datasetsToFetch.keySet()) {
                            nextOperations.add(new ListenableOperation(new FetchRecordsSyncOperation(getNextId(), namespace, datasetName, mLog)));
                        }

                        return nextOperations;
                    }
                });
    }

    /**
     * Synchronizes directory to the server.
     * @param namespace the namespace
     * @return {@link Future} that will be resolved as soon as {@code synchronizeDirectory} can be
     *         called again. The returned result indicates whether the operation was executed
     *         successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> synchronizeDirectory(String namespace) {
        return addOperation(new ListenableOperation(new SendDatasetsSyncOperation(getNextId(), namespace, mLog)) {
            @Override
            public List<ListenableOperation> onExecutionSuccessful() {
                return Collections.singletonList(new ListenableOperation(new FetchDatasetsSyncOperation(getNextId(), mLog)));
            }
        });
    }

    /**
     * Uploads directory to the server.
     * @param namespace the namespace
     * @return {@link Future} that will be resolved as soon as {@code uploadDirectory} can be called
     *         again for this namespace. The returned result indicates whether the operation was
     *         executed successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> uploadDirectory(String namespace) {
        createDirectorySubscription();

        return addOperation(new SendDatasetsSyncOperation(getNextId(), namespace, mLog));
    }

    /**
     * Downloads directory from the server.
     * @return {@link Future} that will be resolved as soon as {@code downloadDirectory} can be
     *         called again. The returned result indicates whether the operation was executed
     *         successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> downloadDirectory() {
        return downloadDirectory(Constants.STUB_REASON);
    }

    /**
     * Downloads directory from the server.
     * @param queueReason {@link Reason} Optional reason for queuing this operation.
     * @return {@link Future} that will be resolved as soon as {@code downloadDirectory} can be
     *         called again. The returned result indicates whether the operation was executed
     *         successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> downloadDirectory(Reason queueReason) {
        createDirectorySubscription();

        return addOperation(new FetchDatasetsSyncOperation(getNextId(), queueReason, mLog));
    }

    /**
     * Synchronize dataset for the following namespace.
     * WARNING. Dataset can be deleted, if the original dataset in the Maps is not sync'd with remote.
     * @param namespace the namespace
     * @param datasetName the dataset name
     * @return {@link Future} that will be resolved as soon as {@code synchronizeDataset} can be called
     *         again for this namespace and dataset. The returned result indicates whether the operation
     *         was executed successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> synchronizeDataset(String namespace, String datasetName) {
        Future<Boolean> uploadFuture = uploadDataset(namespace, datasetName);
        Future<Boolean> downloadFuture = downloadDataset(namespace, datasetName);
        return combineFutures(uploadFuture, downloadFuture);
    }

    /**
     * Creates a dataset subscription on the backend for the specified dataset.
     * @param namespace the namespace
     * @param datasetName the dataset name
     * @return {@link Future} that will be resolved as soon as {@code createDatasetSubscription} can
     *         be called again for this namespace and dataset. The returned result indicates whether
     *         the operation was executed successfully or not (true indicates the operation was successful).
     */
    Future<Boolean> createDatasetSubscription(final String namespace, final String datasetName) {
        createDirectorySubscription();
        return addOperation(new ListenableOperation(
                new SendDatasetsSyncOperation(getNextId(), namespace, mLog) {
                    @Override
                    protected boolean doExecute(Context context, DCPLog log) throws IOException {
                        CreateDatasetDbOperation createDatasetDbOperation =
                                new CreateDatasetDbOperation(mContext,
                                        new SyncableDatasetInfo(namespace, DatasetType.StringMap, datasetName));
                        createDatasetDbOperation.execute();
                        return executeWithPendingDatasets(mContext, Collections.singletonList(datasetName));
                    }
                }
        ));
    }

    /**
     * Uploads dataset to the server.
     * @param namespace the namespace
     * @param datasetName the dataset name
     * @return {@link Future} that will be resolved as soon as {@code uploadDataset} can be called
     *         again for this namespace. The returned result indicates whether the operation was
     *         executed successfully or not (true indicates the operation was successful).
     */
    public Future<Boolean> uploadDataset(String namespace, String datasetName) {
        createDirectorySubscription();

        return addOperation(new SendRecordsSyncOperation(getNextId(), namespace, datasetName, mLog));
    }

    /**
     * Downloads dataset from the server.
     * WARNING. Dataset can be deleted, if the original dataset in the Maps is not sync'd with remote.
     * @param namespace the namespace
     * @param datasetName the dataset name
     * @return {@link Future} that will be resolved as soon as {@code downloadDataset} can be called
     *         again. The returned result indicates whether the operation was executed successfully
     *         or not (true indicates the operation was successful).
     */
    public Future<Boolean> downloadDataset(String namespace, String datasetName) {
        createDirectorySubscription();

        return addOperation(new FetchRecordsSyncOperation(getNextId(), namespace, datasetName, mLog));
    }

    /**
     * Initializes subscription on the backend on the first SDS metadata change.
     *
     * Calling this method may result in sending directory subscription to the server.
     * Consequent calls to this method would not affect the server.
     */
    private void createDirectorySubscription() {
        synchronized (LOCK) {
            if (!mIsSubscribedToDirectory) {
                SendDirectorySubscriptionSyncOperation sendDirectorySubscriptionSyncOperation =
                    new SendDirectorySubscriptionSyncOperation(getNextId(), mLog);

                if (!sendDirectorySubscriptionSyncOperation.isSubscriptionAvailable(mContext)) {
                    sendDirectorySubscription();
                } else {
                    mIsSubscribedToDirectory = true;
                }
            }
        }
    }

    /**
     * Sends directory subscription to the server.
     * @return {@link Future} that will be resolved as soon as {@code sendDirectorySubscription} can be called
     *         again. The returned result indicates whether the operation was executed successfully
     *         or not (true indicates the operation was successful).
     */
    public Future<Boolean> sendDirectorySubscription() {
        return addOperation(new SendDirectorySubscriptionSyncOperation(getNextId(), mLog));
    }

    /**
     * Stops processing of the next operations in the queue.
     */
    public void stop() {
        mExecutor.stop();
    }

    /**
     * Call this when the network changes. This allows Synchronizer to react when the state of the
     * network changes, in order to resume paused operations for example.
     */
    public void onNetworkChanged() {
        mExecutor.onNetworkStateChanged();
    }

    /**
     * Waits until all synchronizer threads stopped and shutdown.
     * Should be used only in UTs, never in production code.
     * @param timeoutInMilliseconds timeout for waiting in ms
     * @return true if all threads stopped and shutdown, false if timeout reached and some threads are still running.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean waitUntilStop(long timeoutInMilliseconds) throws InterruptedException {
        mExecutorService.shutdown();
        boolean stopped = mExecutorService.awaitTermination(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
        return mExecutor.waitUntilStop(timeoutInMilliseconds) && stopped;
    }

    /*
      Wrappers to exec each operation, with or without chaining.
    */

    private Future<Boolean> addOperation(ParallelNetworkOperationsExecutor.Operation operation) {
        return getExecutor().addOperation(operation);
    }

    private Future<Boolean> addOperation(ListenableOperation operation) {
        return getExecutor().addOperation(operation);
    }

    private int getNextId() {
        return mOperationsIdentifier.incrementAndGet();
    }

    private ListenableNetworkOperationsExecutor getExecutor() {
        return mExecutor;
    }

    private static Future<Boolean> combineFutures(final Future<Boolean> future1, final Future<Boolean> future2) {
        return new Future<Boolean>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return future1.cancel(mayInterruptIfRunning) & future2.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return future1.isCancelled() || future2.isCancelled();
            }

            @Override
            public boolean isDone() {
                return future1.isDone() && future2.isDone();
            }

            @Override
            public Boolean get() throws InterruptedException, ExecutionException {
                return future1.get() & future2.get();
            }

            @Override
            public Boolean get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
                long start = System.nanoTime();
                boolean result1 = future1.get(timeout, timeUnit);
                long elapsed = System.nanoTime() - start;

                return result1 & future2.get(timeout - timeUnit.convert(elapsed, TimeUnit.NANOSECONDS), timeUnit);
            }
        };
    }
}
