/*
 * Works with the sync service's dataset directory for one account and namespace: it creates
 * datasets, fetches a dataset's metadata, lists all datasets page by page, and deletes the whole
 * directory. Every request goes through the SyncRPC made at construction and carries call metadata
 * naming the operation, plus the push subscriber id when push is supported. Dataset records that
 * come back are wrapped in DatasetRPC objects that share the same SyncRPC. Server exceptions get a
 * description and a sync direction before being rethrown. A null URI from a caller falls back to
 * the directory URI fixed at construction.
 */
package com.amazon.device.sync.rpc;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.failures.WhispersyncServerException;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.platform.WhispersyncConfig;
import org.codehaus.jackson.map.ObjectMapper;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.CreateDatasetRequest;
import com.amazon.whispersync.CreateDatasetResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.GetDatasetResponse;
import com.amazon.whispersync.GetDirectoryLinks;
import com.amazon.whispersync.GetDirectoryResponse;
import com.amazon.whispersync.Reason;
import com.amazon.whispersync.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DatasetListRPC {

    /**
     * Queried on every call, so push support is checked afresh each time rather than cached.
     */
    @Inject
    private WhispersyncConfig mWhispersyncConfig;

    /**
     * Shared with every DatasetRPC this class creates.
     */
    private final SyncRPC mRPC;

    /**
     * May be null. The URI then uses "my", and the null is still passed to getPushSubscription.
     */
    private final String mAccountId;

    /**
     * With a null account this is "whispersync/v2/data/my/datasets?quiet=true"; otherwise the
     * account id takes the place of "my".
     */
    private final String mDirectoryUri;
    private final String mNamespace;

    @Inject
    private SyncRPC.Factory mRPCFactory;

    @Inject
    private DCPLog mLog;

    @Inject
    private ObjectMapper mObjectMapper;

    @Inject
    private DcpAccountManager mDcpAccountManager;


    public DatasetListRPC(Context context, String namespace) {
        // Members are injected before the account manager and factory are read below.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
        mAccountId = mDcpAccountManager.getAccount();
        String accountKey = mAccountId == null ? "my" : mAccountId;
        mDirectoryUri = "whispersync/v2/data/" + accountKey + "/datasets?quiet=true";
        mNamespace = namespace;
        mRPC = mRPCFactory.create();
    }

    /**
     * Create a new dataset with this name and namespace.
     * If push is supported on the device, a push subscription is sent along with the request.
     */
    public DatasetRPCWrapper<CreateDatasetLinks> createDataset(String datasetName,
                                                               String directoryUri) throws IOException {
        CreateDatasetRequest datasetRequest = new CreateDatasetRequest();
        datasetRequest.setName(datasetName);

        datasetRequest.setNamespace(mNamespace);
        // A subscription is attached only when push is supported, and it is built for this
        // instance's account id.
        if (mWhispersyncConfig.supportsPushNotifications()) {
            Subscription subscription = mWhispersyncConfig.getPushSubscription(mAccountId);
            datasetRequest.setSubscription(subscription);
        }
        ExecutionResult<CreateDatasetResponse> result;
        try {
            // A null directoryUri sends the create to the default directory.
            result = mRPC.makeRequest(getDirectoryUri(directoryUri), datasetRequest,
                    SyncCallMetadata.constructInstance(SyncCallMetadata.CREATE_DATASET,
                            getSubscriberId()),"");
        } catch (WhispersyncServerException e) {
            e.setDatasetName(datasetName);
            e.setDescription("Error creating dataset");
            e.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw e;
        }
        // The DatasetRPC keeps the subscription returned by the create call, and the wrapper
        // carries the create links.
        return new DatasetRPCWrapper<CreateDatasetLinks>(new DatasetRPC(mRPC,
                result.getResponse().getDataset(), result.getResponse().getSubscription(),
                getSubscriberId()),
                result.getResponse().getLinks());
    }

    /**
     * Fetch the latest metadata of this dataset.
     *
     */
    public DatasetRPCWrapper<DatasetLinks> getDataset(String datasetSelfLink) throws IOException {
        ExecutionResult<GetDatasetResponse> result;
        try {
            // The self link is used as the request URI without change.
            result = mRPC.makeRequest(datasetSelfLink, null, SyncCallMetadata.constructInstance(SyncCallMetadata.GET_DATASET, getSubscriberId()),"");
        } catch (WhispersyncServerException ex) {
            ex.setDescription("Error fetching dataset info: " + datasetSelfLink);
            ex.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
            throw ex;
        }

        // No subscription is passed here, and the links come from the dataset record itself.
        return new DatasetRPCWrapper<DatasetLinks>(new DatasetRPC(mRPC,
                result.getResponse().getDataset(), null,
                getSubscriberId()),
                result.getResponse().getDataset().getLinks());
    }

    /**
     * Makes no request; it only wraps a dataset the caller already holds.
     */
    public DatasetRPC createLocalDataset(Dataset dataset) {
        return new DatasetRPC(mRPC, dataset, null, getSubscriberId());
    }


    /**
     * Returns a paginated response to pull the metadata of all datasets.
     *
     * Each page holds DatasetRPC objects and the links to continue from.
     *
     * @param directoryUri The URI from which to start reading the metadata. Null will start fetching
     *                     from the beginning.
     * @param reason       The reason for this fetch, sent with the first request.
     * @return a PaginatedResponse that fetches the pages one by one.
     */
    public PaginatedResponse<DatasetRPC, GetDirectoryLinks> getDatasets(final String directoryUri,
                                                                        Reason reason) {
        // Computed once, before any page is fetched, and reused by every page request.
        final String reasonStr = getReasonString(directoryUri, reason);
        return new PaginatedResponse<DatasetRPC, GetDirectoryLinks>(directoryUri) {
            // Only the first successful request carries the reason. The flag turns false only
            // after makeRequest returns, so a failed first call still sends the reason next time.
            boolean firstTime = true;
            @Override
            protected Page<DatasetRPC, GetDirectoryLinks> createNextPage(String directoryUri) throws IOException {
                ExecutionResult<GetDirectoryResponse> result;
                try {
                    // Here directoryUri is the page URI handed in for this page; null means the
                    // default directory.
                    result = mRPC.makeRequest(getDirectoryUri(directoryUri), null,
                            firstTime ? SyncCallMetadata.constructInstance(
                                    SyncCallMetadata.GET_DIRECTORY, getSubscriberId(), reasonStr) :
                                    SyncCallMetadata.constructInstance(
                                            SyncCallMetadata.GET_DIRECTORY, getSubscriberId()),"");
                    firstTime = false;
                } catch (WhispersyncServerException ex) {
                    // The reason is added to the description only when the caller gave one.
                    ex.setDescription("Error downloading directory."
                            + (reason == null ? "" : ",Tried downloading due to :" + reason));
                    ex.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
                    throw ex;
                }
                GetDirectoryResponse directoryResponse = result.getResponse();
                List<DatasetRPC> metadataList = new ArrayList<DatasetRPC>();
                for (Dataset dataset:directoryResponse.getDatasets()) {
                    metadataList.add(new DatasetRPC(mRPC, dataset, null, getSubscriberId()));
                }
                // The page's links let PaginatedResponse continue to the next page.
                return new Page<DatasetRPC, GetDirectoryLinks>(metadataList, directoryResponse.getLinks());
            }
        };
    }

    /**
     * STUB_REASON is checked first, so it yields null even when fetching from the start. A null
     * directoryUri otherwise swaps any given reason for BOOTSTRAP. If serialization fails, the
     * error is logged and null is returned, so the listing still goes ahead without a reason.
     */
    private String getReasonString(String directoryUri, Reason reason) {
        String reasonStr;
        if (Constants.STUB_REASON.equals(reason)) {
            return null;
        }
        //Send the reason as it is unless directoryUri is null, which means fetching from the beginning.
        reasonStr = null;
        if (directoryUri == null) {
            reason = Constants.BOOTSTRAP;
        }
        if (reason != null) {
            try {
                reasonStr = mObjectMapper.writeValueAsString(reason);
            } catch (IOException e) {
                mLog.e("IO Exception while serializing reason", e);
            }
        }
        return reasonStr;
    }

    private String getSubscriberId() {
        // Null when push is not supported, which leaves the subscriber id out of the call
        // metadata.
        return mWhispersyncConfig.supportsPushNotifications() ?
                mWhispersyncConfig.getSubscriberId() : null;
    }

    private String getDirectoryUri(String uri) {
        return uri == null ? mDirectoryUri : uri;
    }

    /**
     * Always targets the default directory URI for this account and is tagged as an
     * upload-direction failure on server error.
     */
    public void deleteAll() throws IOException {
        try {
            mRPC.makeRequest(mDirectoryUri,
                    null, SyncCallMetadata.constructInstance(
                            SyncCallMetadata.DELETE_ALL_DATASETS, getSubscriberId()),"");
        } catch (WhispersyncServerException e) {
            e.setDescription("Error deleting directory");
            e.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw e;
        }
    }
}
