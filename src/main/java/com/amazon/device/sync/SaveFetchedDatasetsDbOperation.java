package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.whispersync.Dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The db operation that is used to save fetched datasets (inserts new and deletes removed).
 */
final class SaveFetchedDatasetsDbOperation {
    // ///////////////////////////////////////////////////////////////////////////
    // data members:
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * the app context.
     */
    private final Context mContext;

    /**
     * fetched dataset informations grouped by namespace
     */
    private final Map<String, List<Dataset>> mDatasetsByNamespace;

    /**
     * directory uri that should be set as a sync point for all the namespaces
     * that are handled during this operation
     */
    private final String mDirectoryUri;

    /**
     * directory subscription uri that should be set as a sync point for all the namespaces
     * that are handled during this operation
     */
    private final String mDirectorySubscriptionUri;

    /**
     * Contains names of all the known datasets for every namespace that was processed during
     * this server call (either created or deleted).
     * All the pending changes notifications are done after db operation is completed because
     * we don't want to do possibly long operations (notify) inside the db transaction.
     *
     * At the start of the db operation when we process a namespace we'll add a list of known datasets.
     * It'll be used to know if we should broadcast the 'ADDED' or 'UPDATED' change type to local datasets listeners.
     * mapped by namespace
     */
    private Map<String, List<String>> mKnownDatasets;

    // ///////////////////////////////////////////////////////////////////////////
    // constructors:
    // ///////////////////////////////////////////////////////////////////////////
    public SaveFetchedDatasetsDbOperation(
            final Context context,
            final Collection<DatasetRPC> fetchedDatasetRPCs,
            final String updatesUri,
            final String directorySubscriptionUri) {
        mContext = context;
        mDatasetsByNamespace = getDatasetsByNamespace(fetchedDatasetRPCs);
        mDirectoryUri = updatesUri;
        mDirectorySubscriptionUri = directorySubscriptionUri;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // public methods:
    // ///////////////////////////////////////////////////////////////////////////
    public void execute() {
        // open db connection
        final SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }

        // notify
        notifyAboutChanges();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // private/helper methods:
    // ///////////////////////////////////////////////////////////////////////////
    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            final NamespacesTable namespacesTable = new NamespacesTable(db);

            // lists of the known datasets for every namespace
            mKnownDatasets = new HashMap<>();

            // insert new datasets and delete removed ones
            for (final Entry<String, List<Dataset>> entry : mDatasetsByNamespace.entrySet()) {
                processFetchedDatasets(db, namespacesTable, entry.getKey(), entry.getValue());
            }

            // store new directory sync point
            storeDirectoryUri(db, mDirectoryUri, mDirectorySubscriptionUri);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * store directory uri in the corresponding table.
     */
    private void storeDirectoryUri(final SQLiteDatabaseWrapper db, final String updatesUri, final String directorySubscriptionUri) {
        final DirectoryTable directoryTable = new DirectoryTable(db);
        directoryTable.updateDirectoryUri(updatesUri, directorySubscriptionUri);
    }

    /**
     * @return Map of fetched datasets by namespace.
     *         restructure fetched datasets mapped by namespace so we can process them other
     *         values are list of the datasets
     *
     */
    private Map<String, List<Dataset>> getDatasetsByNamespace(final Collection<DatasetRPC> fetchedDatasetRPCs) {
        final Map<String, List<Dataset>> datasetsByNamespace = new HashMap<>();
        for (final DatasetRPC datasetRPC : fetchedDatasetRPCs) {
            final String namespace = datasetRPC.getNamespace();
            List<Dataset> datasets = datasetsByNamespace.get(namespace);
            if (datasets == null) {
                // it's the first dataset in the namespace
                datasets = new ArrayList<>();
                datasetsByNamespace.put(namespace, datasets);
            }
            datasets.add(datasetRPC.getDataset());
        }

        return datasetsByNamespace;
    }

    /**
     * Processes all the datasets for one namespace by
     * 1. inserting new datasets and marking them as created
     * 2. delete deleted datasets keeping only those that should be synced with the cloud
     *
     * @param db
     *            the db instance
     * @param namespacesTable
     *            {@link NamespacesTable} instance
     * @param namespace
     *            namespace to which all the given datasets belong to
     */
    private void processFetchedDatasets(final SQLiteDatabaseWrapper db, final NamespacesTable namespacesTable,
            final String namespace, final List<Dataset> datasets) {

        // requesting known datasets from local storage
        populateKnownDatasets(db, namespace);

        // get namespace id or create and get if does not exist
        final long namespaceId = namespacesTable.getIdOrCreate(namespace);

        final SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(db, namespace, namespaceId);
        final PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, namespace, namespaceId);

        // get all the datasets in the namespace
        final Map<String, Dataset> snapshotDatasets = snapshotDatasetsTable.getDatasets();

        final List<Dataset> newOrModifiedDatasets = new ArrayList<>();
        final Set<String> deletedDatasets = new HashSet<>();
        for (final Dataset dataset : datasets) {
            if (dataset.isIsDeleted()) {
                deletedDatasets.add(dataset.getName());
            } else if (snapshotDatasets.containsKey(dataset.getName())) {
                // keep the information last successfully synced with the cloud
                newOrModifiedDatasets.add(snapshotDatasets.get(dataset.getName()));
            } else {
                newOrModifiedDatasets.add(dataset);
            }
        }
        // insert datasets
        addNewOrModifiedDatasetsToStorage(snapshotDatasetsTable, pendingDatasetsTable, newOrModifiedDatasets);

        // delete datasets
        removeDatasetsInStorage(snapshotDatasetsTable, pendingDatasetsTable, deletedDatasets);
    }

    /**
     * find and put the currently known dataset names to a {@link #mKnownDatasets} list for this namespace
     *
     * @param namespace namespace to which all the given datasets belong to
     */
    private void populateKnownDatasets(final SQLiteDatabaseWrapper db, final String namespace) {
        final OpenDirectoryOperation dbOperation = new OpenDirectoryOperation(mContext, namespace);
        final Map<String, SyncableDatasetInfo> namespaceInfo = dbOperation.executeWithDB(db);
        final List<String> datasetsKeys = new ArrayList<>(namespaceInfo.keySet());

        mKnownDatasets.put(namespace, datasetsKeys);
    }

    /**
     * inserts {@code datasets} into storage
     *
     * @param snapshotDatasetsTable
     *            {@link SnapshotDatasetsTable} instance
     * @param pendingDatasetsTable
     *            {@link PendingDatasetsTable} instance
     * @param newOrModifiedDatasets
     *            list of {@link Dataset} objects to add to storage
     */
    private void addNewOrModifiedDatasetsToStorage(
            final SnapshotDatasetsTable snapshotDatasetsTable,
            final PendingDatasetsTable pendingDatasetsTable,
            final List<Dataset> newOrModifiedDatasets) {

        snapshotDatasetsTable.bulkUpsert(newOrModifiedDatasets);

        ArrayList<String> names = new ArrayList<String>(newOrModifiedDatasets.size());
        for (Dataset dataset : newOrModifiedDatasets) {
            names.add(dataset.getName());
        }

        pendingDatasetsTable.updatePendingAction(names,
                SyncContract.Datasets.PendingAction.CREATION, SyncContract.Datasets.PendingAction.NONE);
    }

    /**
     * deletes {@code deletedDatasets} from storage
     *
     * @param snapshotDatasetsTable
     *            {@link SnapshotDatasetsTable} instance
     * @param pendingDatasetsTable
     *            {@link PendingDatasetsTable} instance
     * @param deletedDatasets
     *            set of deleted dataset names to remove from storage
     */
    private void removeDatasetsInStorage(final SnapshotDatasetsTable snapshotDatasetsTable,
            final PendingDatasetsTable pendingDatasetsTable, final Set<String> deletedDatasets) {

        snapshotDatasetsTable.bulkDelete(deletedDatasets.toArray(new String[deletedDatasets.size()]));
        pendingDatasetsTable.deleteByNameAndPendingAction(deletedDatasets,
                SyncContract.Datasets.PendingAction.DELETION, SyncContract.Datasets.PendingAction.NONE);
    }

    /**
     * Broadcasts changes to all the subscribers of the affected namespaces.
     * Changes that are broadcasted should reflect the status of the db operation rather then the
     * actual statuses sent by cloud. I.e. marking that dataset was added only if it wasn't in the
     * local storage before this operation and so on.
     */
    private void notifyAboutChanges() {
        for (Entry<String, List<Dataset>> entry : mDatasetsByNamespace.entrySet()) {
            final String namespace = entry.getKey();
            final List<String> knownDatasets = mKnownDatasets.get(entry.getKey());

            // the changes by namespace.
            final Set<Change<SyncableDatasetInfo>> namespaceChanges = new HashSet<Change<SyncableDatasetInfo>>(
                    entry.getValue().size());
            for (Dataset dataset : entry.getValue()) {
                final SyncableDatasetInfo datasetInfo = new SyncableDatasetInfo(namespace, DatasetType.StringMap,
                        dataset.getName());

                final boolean isKnownDataset = knownDatasets != null && knownDatasets.contains(dataset.getName());
                if (isKnownDataset) {
                    // dataset was already known
                    if (dataset.isIsDeleted()) {
                        // deleted
                        namespaceChanges.add(new Change<SyncableDatasetInfo>(
                                datasetInfo, null, Change.Type.DELETED));
                    } else {
                        // updated
                        namespaceChanges.add(new Change<SyncableDatasetInfo>(
                                datasetInfo, datasetInfo, Change.Type.UPDATED));
                    }
                } else {
                    // dataset is unknown

                    if (dataset.isIsDeleted()) {
                        // not a known dataset deletion
                        continue;
                    }

                    // added
                    namespaceChanges.add(new Change<SyncableDatasetInfo>(
                            null, datasetInfo, Change.Type.ADDED));
                }
            }
            Notifications.notifyChanges(SyncableDatasetInfo.getSyncableDataDirectoryInfo(entry.getKey()),
                    namespaceChanges);
        }
    }
}
