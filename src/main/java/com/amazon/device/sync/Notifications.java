package com.amazon.device.sync;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.device.sync.platform.WhispersyncConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * This class provides the ability to subscribe to receive notifications of SDS related events.
 * These events are scoped around a namespace, dataset name, and dataset type.
 * For example, listening to a given namespace will provide access to events like creation and deletion of a given
 * dataset. Whereas listening to a specific dataset will provide access to events like put, update, and delete of a
 * given key on the given dataset.
 */
public final class Notifications {
    private static Map<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>> sListenersMap =
                new ConcurrentHashMap<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>>();
    private static final ManualFuture<Void> NULL_FUTURE = new ManualFuture<Void>();

    /**
     * Convenience method to specify listening parameters.
     *
     * @param namespace namespace to be listening for updates.
     * @param listener use this listener to receive notifications for specified events.
     *
     * @return returned value of type {@link Subscription}
     */
    public static Subscription subscribeToNamespace(
            String namespace,
            final SyncableDatasetListener<SyncableDatasetInfo> listener) {
        Checks.checkNotNull(namespace, IllegalArgumentException.class, "namespace cannot be null");
        Checks.checkNotNull(listener, IllegalArgumentException.class, "listener cannot be null");

        final SyncableDatasetInfo info =
                SyncableDatasetInfo.getSyncableDataDirectoryInfo(namespace);

        return subscribe(info, listener);
    }

    /**
     * Convenience method to specify listening parameters.
     *
     * @param namespace namespace to be listening for updates.
     * @param stringMapName the string map to be corresponding with the namespace
     * @param listener use this listener to receive notifications for specified events.
     *
     * @return returned value of type {@link Subscription}
     */
    public static Subscription subscribeToSyncableStringMap(
                    final String namespace,
                    final String stringMapName,
                    final SyncableDatasetListener<Map.Entry<String, String>> listener) {
        Checks.checkNotNull(namespace, IllegalArgumentException.class,
                "namespace cannot be null");
        Checks.checkNotNull(stringMapName, IllegalArgumentException.class,
                "name of the stringMap cannot be null");
        Checks.checkNotNull(listener, IllegalArgumentException.class,
                "listener cannot be null");

        final SyncableDatasetInfo key = new SyncableDatasetInfo(namespace,
                DatasetType.StringMap,
                stringMapName);

        return subscribe(key, listener);
    }

    private static <T> Subscription subscribe(final SyncableDatasetInfo datasetInfo,
            final SyncableDatasetListener<T> datasetListener) {
        addDatasetListener(datasetInfo, datasetListener);
        // Directories and platforms without push support get an already-completed successful status.
        final Future<Boolean> subscriptionStatus;
        if (!supportsPushNotifications() || datasetInfo.getType() == DatasetType.Directory) {
            FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>(){
                @Override
                public Boolean call() {
                    return true;
                }
            });
            
            future.run();
            subscriptionStatus = future;
        } else {
            subscriptionStatus =
                    Synchronizer.getInstance().createDatasetSubscription(datasetInfo.getNamespace(),
                            datasetInfo.getName());
        }
        return new SyncableDatasetSubscription(datasetInfo, datasetListener, subscriptionStatus);
    }

    private static boolean supportsPushNotifications() {
        WhispersyncConfig config =
                SyncGuiceHelper.getInstance(Synchronizer.getInstance().getContext(),
                WhispersyncConfig.class);
        return (config != null) ? config.supportsPushNotifications() : false;
    }

    /**
     * Delete all subscriptions.
     */
    public static void clear() {
        sListenersMap.clear();
    }

    /**
     * Fire an event on each subscriber for a given dataset info with a set of differences.
     * @param datasetInfo the dataset info for the event that occurred
     * @param changes the changes that occurred on a given dataset
     * @return a future that will indicate if events were delivered to all callbacks.
     */
    static <T> Future<?> notifyChanges(
            final SyncableDatasetInfo datasetInfo,
            final Set<Change<T>> changes) {
        final Set<SyncableDatasetListener<T>> listeners = getListeners(datasetInfo);
        if (listeners == null || changes.isEmpty()) {
            NULL_FUTURE.onCompleted(null);
            return NULL_FUTURE;
        }
        return CallbackExecutorHelper.submit(new Runnable() {
            @Override
            public void run() {
                for (SyncableDatasetListener<T> listener : listeners) {
                    listener.onChanges(datasetInfo, changes);
                }
            }
        });
    }

    /**
     * Fire an event on each subscriber for a given dataset info with a set of conflicts.
     * @param datasetInfo the dataset info for the event that occurred
     * @param conflicts the conflicts that occurred on a given dataset
     * @return a future that will indicate if events were delivered to all callbacks.
     */
    static <T> Future<?> notifyConflicts(
            final SyncableDatasetInfo datasetInfo,
            final Set<Conflict<T>> conflicts) {
        final Set<SyncableDatasetListener<T>> listeners = getListeners(datasetInfo);
        if (listeners == null || conflicts.isEmpty()) {
            NULL_FUTURE.onCompleted(null);
            return NULL_FUTURE;
        }
        return CallbackExecutorHelper.submit(new Runnable() {
            @Override
            public void run() {
                for (SyncableDatasetListener<T> listener : listeners) {
                    listener.onConflicts(datasetInfo, conflicts);
                }
            }
        });
    }

    private static <T> Set<SyncableDatasetListener<T>> getListeners(SyncableDatasetInfo datasetInfo) {
        Set<SyncableDatasetListener<?>> listeners = sListenersMap.get(datasetInfo);
        if (listeners != null) {
            return (Set<SyncableDatasetListener<T>>) listeners
                    .getClass()
                    .cast(listeners);
        }
        return null; // There are no listeners for this key
    }

    private static synchronized <T> void addDatasetListener(
            SyncableDatasetInfo datasetInfo,
            SyncableDatasetListener<T> datasetChangeListener) {
        Set<SyncableDatasetListener<?>> listeners = sListenersMap.get(datasetInfo);

        if (listeners != null) {
            listeners.add(datasetChangeListener);
        } else {
            listeners = new CopyOnWriteArraySet<SyncableDatasetListener<?>>();
            listeners.add(datasetChangeListener);
            sListenersMap.put(datasetInfo, listeners);
        }
    }

    private Notifications() { }

    /**
     * Manages a single-threaded {@link java.util.concurrent.ExecutorService} used to handle
     * all callbacks to {@link SyncableDatasetListener}s.
     */
    private static final class CallbackExecutorHelper {
        private static final ExecutorService CALLBACK_EXECUTOR_SERVICE =
                Executors.newSingleThreadExecutor();

        private static synchronized Future<?> submit(Runnable task) {
            return CALLBACK_EXECUTOR_SERVICE.submit(task);
        }
    }

    private static final class SyncableDatasetSubscription implements Subscription {
        private final SyncableDatasetInfo mDatasetInfo;
        private final SyncableDatasetListener<?> mListener;
        private Future<Boolean> mSubscriptionStatus;

        private SyncableDatasetSubscription(
                SyncableDatasetInfo datasetInfo,
                SyncableDatasetListener<?> listener,
                Future<Boolean> subscriptionStatus) {
            mDatasetInfo = datasetInfo;
            mListener = listener;
            mSubscriptionStatus = subscriptionStatus;
        }

        @Override
        public void terminate() {
            Set<?> listeners = sListenersMap.get(mDatasetInfo);
            if (listeners != null) {
                listeners.remove(mListener);
            }
            FutureTask<Boolean> terminated = new FutureTask<Boolean>(new Callable<Boolean>(){
                @Override
                public Boolean call() {
                    return false;
                }
            });
            terminated.run();
            mSubscriptionStatus = terminated;
        }

        @Override
        public Future<Boolean> getSubscriptionStatus() {
            return mSubscriptionStatus;
        }
    }
}
