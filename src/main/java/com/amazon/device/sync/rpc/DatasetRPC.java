package com.amazon.device.sync.rpc;

import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.failures.WhispersyncServerException;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.DirectoryRequestLinks;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.GetRecordsResponse;
import com.amazon.whispersync.PostUpdatesRequest;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects all the Whispersync RPC calls associated with a particular dataset.
 */
public final class DatasetRPC {
    private final SyncRPC mRPC;
    private final Dataset mDataset;
    private final Subscription mSubscription;
    private final String mDirSubscriberId;

    /**
     * Constructs a new RPC caller to manage the calls for that dataset.
     *
     * @param rpc The RPC caller primitive. Must be nonnull.
     * @param dataset The dataset metadata this RPC set manages
     * @param subscription The subscription of this dataset, or null if not subscribed
     * @param subscriberId The subscriberId that should be passed while constructing X-WSync-SubscriberId header
     */
    DatasetRPC(final SyncRPC rpc, final Dataset dataset, final Subscription subscription, final String subscriberId) {
        mRPC = rpc;
        mDataset = dataset;
        mSubscription = subscription;
        mDirSubscriberId = subscriberId;
    }

    /**
     * Returns the name of this dataset
     *
     * @return the name of this dataset
     */
    public String getName() {
        return mDataset.getName();
    }

    /**
     * Returns the namespace of this dataset
     *
     * @return the namespace of this dataset
     */
    public String getNamespace() {
        return mDataset.getNamespace();
    }

    /**
     * Returns the identifier of this dataset
     *
     * @return the identifier of the dataset
     */
    public String getIdentifier() {
        return mDataset.getIdentifier();
    }

    /**
     * Returns the owner of the dataset.
     *
     * @return the owner of the dataset
     */
    public String getOwner() {
        return mDataset.getOwner();
    }

    /**
     * Returns true if the dataset was deleted.
     *
     * @return true if the dataset was deleted
     */
    public boolean isDeleted() {
        return mDataset.isIsDeleted();
    }

    /**
     * Returns the metadata associated with this dataset.
     * @return The underlying dataset metadata.
     */
    public Dataset getDataset() {
        return mDataset;
    }

    /**
     * Returns the subscription object associated with this dataset
     *
     * @return the subscription object associated with this dataset. This may be null if the dataset is not
     *         subscribed.
     */
    public Subscription getSubscription() {
        return mSubscription;
    }

    /**
     * Returns whether we are subscribed to the dataset or not
     *
     * @return true if we are subscribed to the dataset
     */
    public boolean isSubscribed() {
        return mSubscription != null;
    }

    /**
     * Deletes the dataset on Whispersync.
     *
     * @param selfUri the URI at which to access the individual dataset.
     * @throws IOException
     */
    public void delete(final String selfUri) throws IOException {
        try {
            mRPC.makeRequest(selfUri, null, SyncCallMetadata.constructInstance(SyncCallMetadata.DELETE_DATASET,
                    mDirSubscriberId), "");
        } catch (WhispersyncServerException e) {
            e.setDatasetName(getName());
            e.setDescription("Error deleting dataset");
            e.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw e;
        }
    }

    /**
     * Gets a paginated iterator for the records in the dataset. Updates will need to be requested separately.
     *
     * @param recordUri The URI to poll for records.
     * @return An iterator object representing all the pages of records to return.
     */
    public PaginatedResponse<Record, GetRecordsLinks> getRecords(final String recordUri) {
        return new PaginatedResponse<Record, GetRecordsLinks>(recordUri) {
            @Override
            protected Page<Record, GetRecordsLinks> createNextPage(final String nextPageUri) throws IOException {
                ExecutionResult<GetRecordsResponse> result;
                try {
                    result = mRPC.makeRequest(nextPageUri, null, SyncCallMetadata.constructInstance(
                            SyncCallMetadata.GET_RECORDS, mDirSubscriberId), "");
                } catch (WhispersyncServerException e) {
                    e.setDatasetName(getName());
                    e.setDescription("Error fetching records");
                    e.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
                    throw e;
                }
                GetRecordsResponse getRecordsResponse = result.getResponse();
                List<Record> records = new ArrayList<Record>(getRecordsResponse.getRecords().values());
                return new Page<Record, GetRecordsLinks>(records, getRecordsResponse.getLinks());
            }
        };
    }

    /**
     * Returns a wrapper object around all links for this dataset
     *
     * @return A wrapper object around all links for this dataset
     */
    public DatasetLinks getLinks() {
        return mDataset.getLinks();
    }

    /**
     * Updates the records to the server
     *
     * @param records Records to update in this dataset
     * @param updateUri The URI at which to post the records.
     * @param directoryUri The directory URI sent along with the updates.
     * @return The updates and failures response from the server
     * @throws IOException
     */
    public PostUpdatesResponse updateRecords(final Collection<Record> records, final String updateUri,
            final String directoryUri) throws IOException {
        Map<String, Record> updates = new HashMap<String, Record>();
        for (Record record : records) {
            updates.put(record.getKey(), record);
        }
        PostUpdatesRequest request = new PostUpdatesRequest();
        request.setUpdates(updates);
        request.setLinks(new DirectoryRequestLinks());
        request.getLinks().setDirectory(directoryUri);
        ExecutionResult<PostUpdatesResponse> result;
        try {
            result = mRPC.makeRequest(updateUri, request, SyncCallMetadata.constructInstance(
                    SyncCallMetadata.POST_UPDATES, mDirSubscriberId), "");
        } catch (WhispersyncServerException e) {
            e.setDescription("Uploading records");
            e.setDatasetName(getName());
            e.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw e;
        }
        return result.getResponse();
    }

}
