/*
 * Uploads locally pending dataset creations and deletions for one namespace. The pending datasets
 * are read from the local database, a create request is sent for each one not flagged deleted and
 * a delete request for each one that is, and the outcome is then recorded locally. The directory
 * URI is read once from the database and replaced by the directory link returned from each
 * successful creation. Results are saved in a finally block, so datasets handled before a failure
 * are still persisted when a later request throws.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.DatasetRPCWrapper;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class SendDatasetsSyncOperation extends SyncOperation {

    /**
     * Namespace whose pending datasets are sent; it is also the only field this class adds to
     * equality and hashing.
     */
    private final String mNamespace;

    public SendDatasetsSyncOperation(
            final int id,
            final String namespace,
            final DCPLog log) {

        super(id, String.format("Sending datasets in %s", namespace), WhispersyncClientException.SyncDirection.UPLOAD,
                Synchronizer.SyncActionScope.DATASETS, log);

        this.mNamespace = namespace;
    }

    @Override
    protected String getLockKey() {
        // The key is the DATASETS scope name alone, without the namespace, so operations for
        // different namespaces produce the same lock key.
        return Synchronizer.SyncActionScope.DATASETS.toString();
    }

    @Override
    protected boolean doExecute(final Context context, final DCPLog log) throws IOException {
        final GetPendingDatasetsDbOperation operation = new GetPendingDatasetsDbOperation(context, mNamespace, mId);
        final Map<String, Dataset> datasets = operation.execute();
        return executeWithDatasets(context, datasets.values());
    }

    /**
     * Executes the sync operation with the given datasets instead of all pending datasets
     *
     * @param context Android context
     * @param datasetNames Dataset names to upload
     * @return true once the datasets have been processed
     * @throws IOException if creating or deleting a dataset fails
     */
    public boolean executeWithPendingDatasets(final Context context, final Collection<String> datasetNames) throws IOException {
        final GetPendingDatasetsDbOperation operation = new GetPendingDatasetsDbOperation(context, mNamespace, mId);
        final Map<String, Dataset> pendingDatasets = operation.execute();

        // Names with no pending dataset are skipped silently, order follows datasetNames, and a
        // name given twice adds the same dataset twice.
        List<Dataset> pendingDatasetsToExecuteWith = new ArrayList<Dataset>();
        for (String datasetName : datasetNames) {
            if (pendingDatasets.containsKey(datasetName)) {
                pendingDatasetsToExecuteWith.add(pendingDatasets.get(datasetName));
            }
        }

        return executeWithDatasets(context, pendingDatasetsToExecuteWith);
    }

    private boolean executeWithDatasets(final Context context, final Collection<Dataset> datasets)
            throws IOException {
        final List<DatasetRPC> deletedDatasets = new ArrayList<DatasetRPC>();
        final List<DatasetRPC> createdDatasets = new ArrayList<DatasetRPC>();
        final DatasetListRPC datasetListRPC = new DatasetListRPC(context, mNamespace);
        // The stored directory URI is used for the first creation; each later creation uses the
        // link returned by the one before it.
        String directoryUri = getDirectoryUriFromDB(context);

        mLog.i("Sending %d dataset update for '%s' namespace", datasets.size(), mNamespace);
        try {
            for (Dataset dataset : datasets) {
                // The dataset's deleted flag alone chooses between a create request and a delete
                // request.
                boolean isCreationRequest = !dataset.isIsDeleted();
                try {
                    if (isCreationRequest) {
                        final DatasetRPCWrapper<CreateDatasetLinks> wrapper = createDataset(datasetListRPC, dataset, directoryUri);
                        directoryUri = wrapper.getLinks().getDirectory();
                        createdDatasets.add(wrapper.getRPC());
                        mLog.i("dataset '%s/%s' has been created/subscribed to", mNamespace, dataset.getName());
                    } else {
                        deletedDatasets.add(deleteDataset(datasetListRPC, dataset));
                    }
                } catch (IOException e) {
                    // Only a failed creation runs the failure database operation; a failed
                    // deletion is just logged. The exception is rethrown either way, so the
                    // remaining datasets are not attempted.
                    if (isCreationRequest) {
                        HandleCreationRequestFailureDbOperation op = new HandleCreationRequestFailureDbOperation(context, mNamespace, dataset.getName());
                        op.execute();
                    }
                    mLog.e("Failed to %s dataset '%s'", isCreationRequest ? "create" : "delete", dataset.getName(), e.getMessage());
                    throw e;
                }
            }

        } finally {
            // This runs whether or not the loop threw, with only the datasets whose requests
            // succeeded and the most recent directory URI.
            SaveUpdatedDatasetsDbOperation operation = new SaveUpdatedDatasetsDbOperation(
                    context,
                    mNamespace,
                    createdDatasets,
                    deletedDatasets,
                    mId,
                    directoryUri
            );

            operation.execute();
        }

        // Failures surface only as IOException, so a normal return is always true.
        return true;
    }

    private DatasetRPC deleteDataset(final DatasetListRPC datasetListRPC, final Dataset dataset) throws IOException {
        // The local RPC object is built even when no server request is sent, so the dataset is
        // still handed to the save step as deleted.
        final DatasetRPC rpc = datasetListRPC.createLocalDataset(dataset);
        final DatasetLinks links = dataset.getLinks();
        // A delete is sent only when the dataset carries a self link; without one the dataset is
        // treated as never having reached the server.
        if (links != null && links.getSelf() != null) {
            rpc.delete(links.getSelf());
            mLog.i("Dataset '%s/%s' has been deleted on server", mNamespace, dataset.getName());
        } else {
            mLog.i("Dataset '%s/%s' is not known to be exist on the server. Skip sending deletion request", mNamespace, dataset.getName());
        }
        return rpc;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // The superclass state must match too, so two operations for the same namespace with
        // different superclass fields are not equal.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) return false;

        final SendDatasetsSyncOperation that = (SendDatasetsSyncOperation)o;

        return mNamespace.equals(that.mNamespace);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mNamespace.hashCode();
        return result;
    }

    private DatasetRPCWrapper<CreateDatasetLinks> createDataset(final DatasetListRPC datasetListRPC,
                                                                final Dataset dataset,
                                                                final String directoryUri) throws IOException {
        return datasetListRPC.createDataset(dataset.getName(), directoryUri);
    }

    private String getDirectoryUriFromDB(final Context context) {
        return new GetDatasetUpdatesUriDbOperation(context).execute();
    }
}
