package com.amazon.device.sync.rpc;

import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.framework.URIHelpers;
import com.amazon.dcp.framework.auth.DcpAuthType;
import com.amazon.dcp.framework.webrpc.JsonCallMetadata;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whispersync.CreateBlobsResponse;
import com.amazon.whispersync.CreateDatasetResponse;
import com.amazon.whispersync.DeleteDatasetResponse;
import com.amazon.whispersync.DeleteDirectoryResponse;
import com.amazon.whispersync.GetBlobResponse;
import com.amazon.whispersync.GetDatasetResponse;
import com.amazon.whispersync.GetDirectoryResponse;
import com.amazon.whispersync.GetRecordsResponse;
import com.amazon.whispersync.PostDirectorySubscriptionResponse;
import com.amazon.whispersync.PostUpdatesResponse;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Represents the metadata associated with DCP Sync operations. This exists to encapsulate a lot of the boilerplate of
 * setting up an HTTP operation. The auth type is based on runtime feature detection.
 */
class SyncCallMetadata<ResponseType> extends JsonCallMetadata<ResponseType> {

    /**
     * The reason that, when given, leaves out the X-ADP-Reason header of a request
     */
    private static final String IGNORED_REASON = "Unknown";

    public static final SyncCallMetadataInfo<CreateDatasetResponse> CREATE_DATASET = new SyncCallMetadataInfo<CreateDatasetResponse>(
            "CreateDataset", "POST", CreateDatasetResponse.class);

    public static final SyncCallMetadataInfo<GetDatasetResponse> GET_DATASET = new SyncCallMetadataInfo<GetDatasetResponse>(
            "GetDataset", "GET", GetDatasetResponse.class);

    public static final SyncCallMetadataInfo<GetDirectoryResponse> GET_DIRECTORY = new SyncCallMetadataInfo<GetDirectoryResponse>(
            "GetDirectory", "GET", GetDirectoryResponse.class);

    public static final SyncCallMetadataInfo<GetRecordsResponse> GET_RECORDS = new SyncCallMetadataInfo<GetRecordsResponse>(
            "GetRecords", "GET", GetRecordsResponse.class);

    public static final SyncCallMetadataInfo<PostUpdatesResponse> POST_UPDATES =
            new SyncCallMetadataInfo<PostUpdatesResponse>(
            "PostUpdates", "POST", PostUpdatesResponse.class);

    public static final SyncCallMetadataInfo<DeleteDatasetResponse> DELETE_DATASET = new SyncCallMetadataInfo<DeleteDatasetResponse>(
            "SyncDeleteDataset", "DELETE", null);

    public static final SyncCallMetadataInfo<PostDirectorySubscriptionResponse> POST_DIRECTORY_SUBSCRIPTION =
        new SyncCallMetadataInfo<PostDirectorySubscriptionResponse>(
            "PostDirectorySubscription", "POST", null);

    public static final SyncCallMetadataInfo<DeleteDirectoryResponse> DELETE_ALL_DATASETS =
            new SyncCallMetadataInfo<DeleteDirectoryResponse>(
            "SyncDeleteAllDatasets", "DELETE", null);

    public static final SyncCallMetadataInfo<CreateBlobsResponse> CREATE_BLOBS =
            new SyncCallMetadataInfo<CreateBlobsResponse>("CreateBlobs", "POST", CreateBlobsResponse.class);

    public static final SyncCallMetadataInfo<GetBlobResponse> GET_BLOB =
            new SyncCallMetadataInfo<GetBlobResponse>("GetBlob", "GET", GetBlobResponse.class, 307);

    /**
     * Base URI setting of the sync service, stored in the DeviceGlobal namespace.
     */
    private static final SettingString SYNC_BASE_URI = new SettingString(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.SYNC_BASE_URI", "https://api.amazon.com");

    private final Map<String, String> mHeaders = new HashMap<String, String>();

    /**
     * The parameterized type object holding all the information for this call
     */
    private final SyncCallMetadataInfo<ResponseType> mInfo;

    protected SyncCallMetadata(final SyncCallMetadataInfo<ResponseType> inType, final String subscriberId,
            final String reason) {
        mInfo = inType;

        mHeaders.put("Content-Type", "application/json");
        if (subscriberId != null) {
            mHeaders.put("X-WSync-SubscriberId", subscriberId);
        }
        if (!IGNORED_REASON.equals(reason)) {
            mHeaders.put("X-ADP-Reason", reason);
        }
    }

    /**
     * Constructs a new instance of this object. This uses the default {@code IGNORED_REASON}, so no
     * X-ADP-Reason header is sent.
     *
     * @param <RespType> The generated type of the response object for this call.
     * @param info Metadata associated with this call.
     * @param subId The subscription ID that should be passed in to set the X-WSync-SubscriberId header
     * @return A new instance of the desired metadata object.
     */
    public static <RespType> SyncCallMetadata<RespType> constructInstance(
            final SyncCallMetadataInfo<RespType> info, final String subId) {
        return constructInstance(info, subId, IGNORED_REASON);
    }

    /**
     * Constructs a new instance of this object.
     *
     * @param <RespType> The generated type of the response object for this call.
     * @param info Metadata associated with this call.
     * @param subId The subscription ID that should be passed in to set the X-WSync-SubscriberId header.
     * @param reason The reason for this call to put in the X-ADP-Reason header.
     * @return A new instance of the desired metadata object.
     */
    public static <RespType> SyncCallMetadata<RespType> constructInstance(
            final SyncCallMetadataInfo<RespType> info, final String subId, final String reason) {
        return new SyncCallMetadata<RespType>(info, subId, reason);
    }

    /**
     * Returns the base portion of the URI to access.
     */
    @Override
    public URI getBaseUri() {
        return URIHelpers.parse(SYNC_BASE_URI.getValue());
    }

    /**
     * Returns a string representing the operation mapping to a request in the service.
     *
     * @return a string representing the operation mapping to a request in the service.
     */
    @Override
    public String getName() {
        return mInfo.mName;
    }

    /**
     * Returns the request method type for this call metadata.
     *
     * @return the request method type for this call metadata.
     */
    @Override
    public String getRequestMethod() {
        return mInfo.mMethod;
    }

    /**
     * Returns the authorization type for this call, based on the supported features.
     *
     * @return the authentication type for this call
     * @throws IllegalStateException if no supported authentication method is available.
     */
    @Override
    public DcpAuthType getAuthType() {
        if (FeatureHelpers.isMapR5Supported()) {
            return DcpAuthType.ADPAuthenticator;
        } else if (FeatureHelpers.isLwaSupported()) {
            return DcpAuthType.OAuth;
        } else if (FeatureHelpers.isSSOSupported()) {
            return DcpAuthType.ADPAuthenticator;
        } else {
            throw new IllegalStateException("No supported authentication method available.");
        }
    }

    /**
     * True if the body of this request should be compressed, false otherwise.
     *
     * @return false, the body contents are sent uncompressed
     */
    @Override
    public boolean isCompressionEnabled() {
        return false;
    }

    /**
     * Returns the headers for this request, with the Date header set to the current time.
     *
     * @return the headers for this request.
     */
    @Override
    public Map<String, String> getHeaders() {
        mHeaders.put("Date", DateUtils.formatDate(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz"));
        return mHeaders;
    }

    /**
     * Checks whether the response code is one of the allowed codes of this call, or a 2xx - 3xx code other
     * than 307
     *
     * @param responseCode the response code to check
     */
    @Override
    public boolean isSuccessfulResponseCode(final int responseCode) {
        return mInfo.mAllowedResponseCodes.contains(responseCode) || 200 <= responseCode && responseCode < 400
                && responseCode != 307;
    }

    /**
     * Returns the class type expected for the response.
     *
     * @return the class type expected for the response.
     */
    @Override
    public Class<ResponseType> getResponseClass() {
        return mInfo.mResponse;
    }

    /**
     * Returns true if anonymous calls should be made.
     *
     * @return boolean true if anonymous calls should be made, returns false otherwise
     */
    @Override
    public boolean allowAnonymousCall() {
        return false;
    }

    /**
     * Holds the name, HTTP method, response class and extra allowed response codes of one kind of call.
     */
    public static final class SyncCallMetadataInfo<ResponseType> {

        /**
         * The name associated with the call metadata
         */
        private final String mName;

        /**
         * The HTTP method associated with the call metadata
         */
        private final String mMethod;

        /**
         * The class representing the response object for this call.
         */
        private final Class<ResponseType> mResponse;

        /**
         * The list of HTTP response codes that should be handled as successful, even if they are out of the normal
         * range. May be empty.
         */
        private final List<Integer> mAllowedResponseCodes;

        public SyncCallMetadataInfo(final String name, final String method, final Class<ResponseType> responseClass,
                final Integer... allowedStatusCodes) {
            mName = name;
            mMethod = method;
            mResponse = responseClass;
            mAllowedResponseCodes = Arrays.asList(allowedStatusCodes);
        }

    }

}
