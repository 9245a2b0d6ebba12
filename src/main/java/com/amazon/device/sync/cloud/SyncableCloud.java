package com.amazon.device.sync.cloud;

import android.app.Application;
import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.SyncableDataStore;
import com.amazon.device.sync.SyncableDataset;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.DatasetRPCWrapper;
import com.amazon.device.sync.rpc.PaginatedResponse;
import com.amazon.device.sync.rpc.SyncRPC;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.GetDirectoryLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class allowing to create, open and get update about SyncableCloudMaps (i.e. an object upon which you can perform
 * PUT/GET/REMOVE/etc. operations).
 */
public final class SyncableCloud {

    private static final String BOOTSTRAP_URI = "whispersync/v2/data/my/datasets?quiet=true";

    @Inject
    private SyncRPC.Factory mRPCFactory;
    @Inject
    private DCPLog mLog;
    @Inject
    private WhispersyncConfig mWhispersyncConfig;
    @Inject
    private Application mContext;

    private final String mNamespace;

    private volatile String mDirectoryUrl;

    /**
     * Creates a cloud with the given namespace. A namespace is a text of no more than 1024 characters
     * that make up a subset of all data.
     *
     * @param context the context
     * @param namespace a unique namespace. Must be not null and not empty string.
     */
    public SyncableCloud(Context context, String namespace) {
        Checks.checkNotEmpty(namespace, IllegalArgumentException.class, "empty namespace");
        Checks.checkFalse(namespace.length() > SyncableDataStore.MAX_NAMESPACE_LENGTH, IllegalArgumentException.class, "namespace is too long");
        mNamespace = namespace;
        mDirectoryUrl = BOOTSTRAP_URI;

        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
    }

    /**
     * Creates a cloud with the given namespace, and a directory token. A directory token contains
     * information allowing to download changes since the point at which it was obtained. You usually obtain
     * the token from the getToken method.
     *
     * @param context the context
     * @param namespace a unique namespace. Must be not null and not an empty string.
     * @param token A valid token obtained from the "getToken" method.
     */
    public SyncableCloud(Context context, String namespace, String token) {
        Checks.checkNotEmpty(namespace, IllegalArgumentException.class, "empty namespace");
        Checks.checkFalse(namespace.length() > SyncableDataStore.MAX_NAMESPACE_LENGTH, IllegalArgumentException.class, "namespace is too long");
        Checks.checkNotEmpty(token, IllegalArgumentException.class, "Invalid token");
        mNamespace = namespace;
        try {
            mDirectoryUrl = StaticUtils.unwrapToken(token).getString("l.f");
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad token");
        }
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
    }

    /**
     * Returns an instance of {@link com.amazon.device.sync.cloud.SyncableCloudMap} representing the
     * dataset corresponding to the token provided as argument.
     *
     * @param token a token as obtained from {@link SyncableCloudMap#getToken}
     * @return an instance of SyncableCloudMap
     * @throws IllegalArgumentException if the token is empty.
     */
    public SyncableCloudMap openMap(String token) throws IOException {
        Checks.checkNotEmpty(token, IllegalArgumentException.class, "token can't be null");
        return new SyncableCloudMap(this, StaticUtils.unwrapToken(token));
    }

    /**
     * Creates a new dataset with the given name.
     *
     * This is a blocking method that should not be called from the main thread.
     *
     * @param name the name of the new dataset. The name must be no longer than 1024 characters.
     * @return a SyncableMap representing the newly created dataset
     * @throws IOException if the network call failed.
     * @throws IllegalArgumentException if the name is too long, null or empty.
     */
    public SyncableCloudMap createMap(String name) throws IOException {
        StaticUtils.ensureNotRunningOnMainThread();
        Checks.checkNotEmpty(name, IllegalArgumentException.class, "name can't be empty");
        Checks.checkFalse(name.length() > SyncableDataset.MAX_NAME_LENGTH, IllegalArgumentException.class, "dataset name too long");
        DatasetListRPC datasetListRPC = new DatasetListRPC(mContext, mNamespace);
        DatasetRPCWrapper<CreateDatasetLinks> rpc = datasetListRPC.createDataset(name, mDirectoryUrl);
        DatasetRPC datasetRPC = rpc.getRPC();
        DatasetLinks datasetLinks = datasetRPC.getLinks();
        CreateDatasetLinks directoryLinks = rpc.getLinks();
        setDirectoryUrl(directoryLinks.getDirectory());
        return new SyncableCloudMap(
                this,
                name,
                datasetLinks.getSelf(),
                datasetLinks.getRecords(),
                datasetRPC.isDeleted()
        );
    }

    /**
     * Downloads the names of the datasets in this namespace that are new, updated or deleted since the last
     * call, and moves the directory position forward.
     *
     * This is a blocking method that should not be called from the main thread.
     *
     * @return the changed and deleted dataset names (which may be empty)
     * @throws IOException if the underlying network call fails (network error).
     */
    public ChangedDatasets downloadChangedDatasets() throws IOException {
        StaticUtils.ensureNotRunningOnMainThread();
        mLog.d(new Exception(), "download from");
        DatasetListRPC datasetListRPC = new DatasetListRPC(mContext, mNamespace);
        PaginatedResponse<DatasetRPC, GetDirectoryLinks> pages
                = datasetListRPC.getDatasets(mDirectoryUrl, BOOTSTRAP_URI.equals(mDirectoryUrl) ? Constants.BOOTSTRAP : Constants.CLIENT_INITIATED);
        List<String> changed = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        while (pages.hasNext()) {

            List<DatasetRPC> page = pages.next();

            for (DatasetRPC dataset : page) {
                if (dataset.getNamespace().equals(mNamespace)) {
                    (dataset.isDeleted() ? deleted : changed).add(dataset.getName());
                }
            }
        }
        mDirectoryUrl = pages.getLinks().getFuture();
        return new ChangedDatasets(Collections.unmodifiableCollection(changed), Collections.unmodifiableCollection(deleted));
    }

    /*
     * Wraps the current directory URL into a token. This does *not* cause a request to the server.
     */
    public String getToken() {
        try {
            return StaticUtils.wrapToken(new JSONObject().put("l.f", mDirectoryUrl));
        } catch (JSONException e) {
            throw new RuntimeException("Can't create token", e);
        }
    }

    public String getNamespace() {
        return mNamespace;
    }

    Application getContext() {
        return mContext;
    }

    String getDirectoryUrl() {
        return mDirectoryUrl;
    }

    void setDirectoryUrl(String directoryUrl) {
        mDirectoryUrl = directoryUrl;
    }

    /**
     * A result of a downloadChangedDatasets operation
     */
    public static final class ChangedDatasets {

        private final Collection<String> mUpdated;
        private final Collection<String> mDeleted;

        private ChangedDatasets(Collection<String> updated, Collection<String> deleted) {
            mUpdated = updated;
            mDeleted = deleted;
        }

        public Collection<String> getUpdated() {
            return mUpdated;
        }

        public Collection<String> getDeleted() {
            return mDeleted;
        }
    }
}
