/*
 * Downloads the dataset list page by page and stores each page locally. It starts from the updates
 * URI read from the directory table through GetDatasetUpdatesUriDbOperation and asks
 * DatasetListRPC for a paginated response. Each page, with the updates and subscription URIs
 * current after that page, goes to SaveFetchedDatasetsDbOperation.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.PaginatedResponse;
import com.amazon.whispersync.GetDirectoryLinks;
import com.amazon.whispersync.Reason;

import java.io.IOException;
import java.util.List;

class FetchDatasetsSyncOperation extends SyncOperation {
    private final Reason mReason;

    /**
     * Creates new FetchDatasetsSyncOperation.
     *
     * @param id operation identifier.
     * @param log DCPLog instance to log messages with.
     */
    public FetchDatasetsSyncOperation(int id, DCPLog log) {
        // Uses Constants.STUB_REASON when the caller supplies no reason.
        this(id, Constants.STUB_REASON, log);
    }

    /**
     * Creates new FetchDatasetsSyncOperation.
     *
     * @param id operation identifier.
     * @param reason Operation reason.
     * @param log DCPLog instance to log messages with.
     */
    public FetchDatasetsSyncOperation(int id, Reason reason, DCPLog log) {
        super(id, "Fetching datasets", WhispersyncClientException.SyncDirection.DOWNLOAD,
                Synchronizer.SyncActionScope.DATASETS, log);

        mReason = reason;
    }

    @Override
    protected boolean doExecute(Context context, DCPLog log) throws IOException {
        // A null namespace is passed here, unlike the per-namespace record fetch.
        DatasetListRPC datasetListRPC = new DatasetListRPC(context, null);
        String directoryUpdatesUri = getDirectoryUriFromDB(context);

        PaginatedResponse<DatasetRPC, GetDirectoryLinks> paginatedDatasets =
                datasetListRPC.getDatasets(directoryUpdatesUri, mReason);

        // The do-while takes and saves the first page before hasNext is checked. Each page is
        // saved by its own DB operation before the next page is requested.
        do {
            List<DatasetRPC> fetchedDatasets = paginatedDatasets.next();
            directoryUpdatesUri = paginatedDatasets.getUpdatesUri();
            String directorySubscriptionUri = paginatedDatasets.getSubscriptionUri();

            SaveFetchedDatasetsDbOperation operation =
                    new SaveFetchedDatasetsDbOperation(context, fetchedDatasets,
                            directoryUpdatesUri, directorySubscriptionUri);
            operation.execute();
        } while (paginatedDatasets.hasNext());

        // Returns true whenever the loop completes; failures reach the caller as exceptions.
        return true;
    }

    private String getDirectoryUriFromDB(Context context) {
        GetDatasetUpdatesUriDbOperation getDatasetUpdatesUriDbOperation =
                new GetDatasetUpdatesUriDbOperation(context);
        return getDatasetUpdatesUriDbOperation.execute();
    }

    @Override
    protected String getLockKey() {
        // Matches the DATASETS scope passed to the super constructor.
        return Synchronizer.SyncActionScope.DATASETS.toString();
    }

}
