package com.amazon.device.sync;

import com.google.inject.Inject;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.device.sync.gear.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Representation of the synchronizable directory which contains all the datasets in
 * {@link SyncableDataStore} object with given namespace name.
 * <p>
 * Directory object provides set of read-only operations. A snapshot of dataset list is taken during
 * creation of the object.
 * <p>
 * You can obtain SyncableDataDirectory object by using the
 * {@link SyncableDataStore#openDirectory()} method.
 *
 * @see SyncableDataStore
 */
public final class SyncableDataDirectory extends AbstractSyncableDataset<SyncableDatasetInfo>
                                         implements Iterable<SyncableDatasetInfo> {

    @Inject
    private Tracer mTracer;

    private volatile Set<SyncableDatasetInfo> mDatasets;

    private SyncableDataDirectory(SyncableDataStore datastore) {
        super(datastore);
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(mDataStore.getContext()), this);

        mDatasets = Collections.newSetFromMap(new ConcurrentHashMap<SyncableDatasetInfo, Boolean>());

        OpenDirectoryOperation op = new OpenDirectoryOperation(mDataStore.getContext(), getNamespace());
        Map<String, SyncableDatasetInfo> dir = op.execute();
        mDatasets.addAll(dir.values());
    }

    static SyncableDataDirectory open(SyncableDataStore datastore) {
        return new SyncableDataDirectory(datastore);
    }

    void onDatasetDeleted(SyncableDatasetInfo datasetInfo) {
        mDatasets.remove(datasetInfo);
    }

    void onDatasetCreated(SyncableDatasetInfo datasetInfo) {
        mDatasets.add(datasetInfo);
    }

    @Override
    protected void doFetch() {
        OpenDirectoryOperation op = new OpenDirectoryOperation(mDataStore.getContext(), getNamespace());
        final Set<SyncableDatasetInfo> datasets = Collections.newSetFromMap(new ConcurrentHashMap<SyncableDatasetInfo, Boolean>());
        datasets.addAll(op.execute().values());
        mDatasets = datasets;
    }

    /**
     * Type of this dataset is always {@link DatasetType#Directory}
     * @see SyncableDataset#getType
     */
    @Override
    public DatasetType getType() {
        return DatasetType.Directory;
    }

    /**
     * Name of this dataset is always the same: {@link DatasetType#Directory}
     * @see SyncableDataset#getName
     */
    @Override
    public String getName() {
        return DatasetType.Directory.toString();
    }

    @Override
    protected void doClose() {
        mDatasets.clear();
    }

    @Override
    protected void doFlush() {
        // No state to be flushed, directory is read-only
    }

    @Override
    protected void doReset() {
        // Nothing to reset
    }

    /**
     * {@inheritDoc}
     */
    public boolean contains(final String name) {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_CONTAINS,
                                     new BaseTracer.NotThrowingCallable<Boolean>() {
                                         @Override
                                         public Boolean call() {
                                             return mDatasets.contains(new SyncableDatasetInfo(getNamespace(),
                                                                                               DatasetType.StringMap,
                                                                                               name));
                                         }
                                     });
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsAll(final Collection<? extends String> names) {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_CONTAINS_ALL,
                                     new BaseTracer.NotThrowingCallable<Boolean>() {
                                         @Override
                                         public Boolean call() {
                                             for (String s : names) {
                                                 if (!contains(s)) {
                                                     return false;
                                                 }
                                             }
                                             return true;
                                         }
                                     });
    }

    /**
     * {@inheritDoc}
     * <p>
     * This operation is safe from the concurrent modification exception when multiple threads
     * remove existing or add new datasets to the directory. However, modifications applied during
     * traversing the directory may not be visible in the traversing itself.
     */
    @Override
    public Iterator<SyncableDatasetInfo> iterator() {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_ITERATOR,
                                     new BaseTracer.NotThrowingCallable<Iterator<SyncableDatasetInfo>>() {
                                         @Override
                                         public Iterator<SyncableDatasetInfo> call() {
                                             return Collections.unmodifiableCollection(mDatasets)
                                                               .iterator();
                                         }
                                     });
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_IS_EMPTY,
                                     new BaseTracer.NotThrowingCallable<Boolean>() {
                                         @Override
                                         public Boolean call() {
                                             return mDatasets.isEmpty();
                                         }
                                     });
    }

    @Override
    protected Future<Boolean> doSynchronize() {
        return Synchronizer.getInstance().synchronizeDirectory(getNamespace());
    }

    @Override
    protected Future<Boolean> doUpload() {
        return Synchronizer.getInstance().uploadDirectory(getNamespace());
    }

    @Override
    protected Future<Boolean> doDownload() {
        return Synchronizer.getInstance().downloadDirectory(
                Constants.CLIENT_INITIATED);
    }

    @Override
    protected Set<Conflict<SyncableDatasetInfo>> doGetConflicts() {
        return Collections.emptySet();
    }

    @Override
    protected boolean doHasConflicts() {
        return false;
    }
}
