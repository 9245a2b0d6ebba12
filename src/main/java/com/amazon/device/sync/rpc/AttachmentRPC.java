/*
 * Moves attachment bytes between local files and cloud object storage, and uses the sync service
 * only to get storage locations and session credentials. A download asks the service for the
 * blob's S3 location, then a TransferManager built from the returned credentials writes the object
 * to the destination file. An upload splits the input keys into chunks and reserves blobs for each
 * chunk with one service call. It starts every upload in the chunk before waiting on any, then
 * collects the results under the caller's keys. Both service calls run as Deferred tasks on the
 * injected executor, and the caller blocks until each one finishes.
 */
package com.amazon.device.sync.rpc;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.SyncableDeletedException;
import com.amazon.device.sync.deferred.Deferred;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.failures.WhispersyncServerException;
import com.amazon.device.sync.gear.RetryPolicy;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.device.sync.gear.TransferManagerFactory;
import com.amazon.device.sync.platform.WhispersyncConfig;
import javax.inject.Named;
import com.amazon.whispersync.BlobUpload;
import com.amazon.whispersync.CreateBlobsRequest;
import com.amazon.whispersync.CreateBlobsResponse;
import com.amazon.whispersync.GetBlobResponse;
import com.amazon.whispersync.S3Location;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import wsync.com.amazonaws.AmazonServiceException;
import wsync.com.amazonaws.auth.BasicSessionCredentials;
import wsync.com.amazonaws.services.s3.model.ObjectMetadata;
import wsync.com.amazonaws.services.s3.model.PutObjectRequest;
import wsync.com.amazonaws.services.s3.transfer.Download;
import wsync.com.amazonaws.services.s3.transfer.TransferManager;
import wsync.com.amazonaws.services.s3.transfer.Upload;

public class AttachmentRPC {
    private static final String ATTACHMENT_URI = "whispersync/v2/data/my/blobs";
    /**
     * Default of 10. It is read through getValue on each uploadAttachments call and given to
     * splitCollection together with the input keys.
     */
    private static final SettingInteger MAX_ATTACHMENT_PER_CREATE = new SettingInteger("com.amazon.device.sync.MAX_ATTACHMENTS_PER_CREATE", 10);
    @Inject
    private SyncRPC.Factory mRPCFactory;
    /**
     * Runs the Deferred service calls. The same executor is given to each Deferred and is used to
     * schedule it.
     */
    @Inject
    @Named("DeferredExecutor")
    private ScheduledExecutorService mWhispersyncExecutor;
    /**
     * Its wait time sets the delay before each service call first runs. It is also handed to the
     * create-blobs Deferred.
     */
    @Inject
    private RetryPolicy mRetryPolicy;
    @Inject
    private WhispersyncConfig mConfig;
    /**
     * Builds a new TransferManager for each download and for each upload chunk, from session
     * credentials that the service returns.
     */
    @Inject
    private TransferManagerFactory mTransferManagerFactory;

    private final SyncRPC mRPC;
    /**
     * Null when push is not supported. It is sent in the call metadata of every request this class
     * makes.
     */
    private final String mSubscriberId;

    public AttachmentRPC(Context context) {
        // Injection has to come first because the next lines read mConfig and mRPCFactory, which
        // are null until it runs.
        SyncGuiceHelper.injectMembers(context, this);
        if (mConfig.supportsPushNotifications()) {
            mSubscriberId = mConfig.getSubscriberId();
        } else {
            mSubscriberId = null;
        }
        mRPC = mRPCFactory.create();
    }

    /**
     * Download this attachment to "dest" file.
     * @param blob attachment info to download
     * @param dest place to write to. File will be overwritten.
     * @throws IOException
     * @throws InterruptedException
     */
    public void downloadAttachment(CloudAttachment blob, File dest)
            throws IOException, InterruptedException, SyncableDeletedException {
        // Blocks until the service returns the blob's storage location and credentials.
        GetBlobResponse resp = getBlob(blob.getUrl());
        final S3Location s3 = resp.getS3Location();
        // The key, secret and session token all come from this response, not from stored account
        // credentials.
        BasicSessionCredentials creds = new BasicSessionCredentials(s3.getAccessKeyId(),
                s3.getSecretAccessKey(), s3.getSessionToken());
        TransferManager tm = mTransferManagerFactory.create(creds);
        // Starts the transfer, which overwrites dest; waitForCompletion below blocks until it
        // ends.
        Download download = tm.download(s3.getBucket(), s3.getKey(), dest);
        try {
            download.waitForCompletion();
        } catch (AmazonServiceException e) {
            // A 404 from storage means the object is no longer there, so the caller is told to
            // resync the entry. Any other service error is rethrown unchanged.
            if (e.getStatusCode() == 404) {
                throw new SyncableDeletedException("Missing attachment:  "+blob.getUrl() + ". This entry has an updated attachment - try syncing the entry and downloading again.");
            } else {
                throw e;
            }
        }
    }

    /**
     * Upload a collection of attachments.
     * @param inputs the set of input attachments
     * @return a map from the input keys to the uploaded cloud attachments.
     */
    public Map<String, CloudAttachment> uploadAttachments(Map<String, LocalAttachment> inputs)
            throws IOException, InterruptedException {
        Map<String, CloudAttachment> result = new HashMap<String, CloudAttachment>();
        for (Collection<String> chunk: StaticUtils.splitCollection(inputs.keySet(), MAX_ATTACHMENT_PER_CREATE.getValue())) {
            // Asks for one blob per key in this chunk.
            CreateBlobsResponse rsp = createBlobs(chunk.size());
            // Credentials are taken from the first reserved blob, and this one TransferManager
            // uploads every file in the chunk.
            S3Location s3 = rsp.getBlobs().get(0).getS3Location();
            BasicSessionCredentials creds = new BasicSessionCredentials(s3.getAccessKeyId(),
                    s3.getSecretAccessKey(), s3.getSessionToken());
            TransferManager tm = mTransferManagerFactory.create(creds);

            Map<String, AttachmentUpload> uploads = new HashMap<String,AttachmentUpload>();
            // Pairs the nth key of the chunk, in iteration order, with the nth blob in the
            // response. This needs the response to hold at least chunk.size() blobs, or get(i)
            // throws IndexOutOfBoundsException.
            int i = 0;
            for (String s: chunk) {
                AttachmentUpload u = new AttachmentUpload();
                u.mSrcFile = inputs.get(s);
                u.mDest = rsp.getBlobs().get(i++);
                u.mRequest = new PutObjectRequest(u.mDest.getS3Location().getBucket(),
                        u.mDest.getS3Location().getKey(), u.mSrcFile.getFile());
                // The content type set here is read back from the same metadata object when the
                // CloudAttachment is built.
                ObjectMetadata meta = new ObjectMetadata();
                meta.setContentType(u.mSrcFile.getContentType());
                u.mRequest.setMetadata(meta);
                // upload returns without waiting, so all uploads in the chunk run together before
                // the wait loop below.
                u.mTransfer = tm.upload(u.mRequest);
                uploads.put(s, u);
            }
            // The first failure ends the method with an exception. Results gathered so far,
            // including those from earlier chunks, are not returned.
            for (Map.Entry<String, AttachmentUpload> e: uploads.entrySet()) {
                String key = e.getKey();
                AttachmentUpload upload = e.getValue();
                try {
                    upload.mTransfer.waitForUploadResult();
                    // URL and identifier come from the reserved blob, while content type and
                    // length come from the request metadata.
                    CloudAttachment uploadedBlob = new CloudAttachment(upload.mDest.getUrl(), upload.mDest.getIdentifier(),upload.mRequest.getMetadata().getContentType(), upload.mRequest.getMetadata().getContentLength());
                    result.put(key, uploadedBlob);
                } catch (AmazonServiceException ex) {
                    // Server errors are thrown as an IOException; anything else is rethrown.
                    if (ex.getStatusCode()/100 == 5) {
                        throw new IOException("Error uploading attachment " + key, ex);
                    } else {
                        throw ex;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Blocks on the Deferred and unwraps an ExecutionException. Its cause is checked in turn
     * against four allowed types, and a cause that none of the checks propagates is wrapped in a
     * RuntimeException.
     */
    private CreateBlobsResponse createBlobs(final int blobCount)
            throws IOException, InterruptedException {
        Deferred<CreateBlobsResponse> result = createBlobsAsync(blobCount);
        try {
            return result.get();
        } catch (ExecutionException e) {
            StaticUtils.propagateIfPossible(e.getCause(), IllegalArgumentException.class);
            StaticUtils.propagateIfPossible(e.getCause(), WhispersyncServerException.class);
            StaticUtils.propagateIfPossible(e.getCause(), WhispersyncClientException.class);
            StaticUtils.propagateIfPossible(e.getCause(), IOException.class);
            throw new RuntimeException(e);
        }
    }

    private Deferred<CreateBlobsResponse> createBlobsAsync(final int blobCount) {
        // Unlike getBlobAsync, this Deferred is built with the retry policy.
        Deferred<CreateBlobsResponse> result = new Deferred<CreateBlobsResponse>(mWhispersyncExecutor, new Callable<CreateBlobsResponse>() {
            @Override
            public CreateBlobsResponse call() throws IOException {
                CreateBlobsRequest blobsRequest = new CreateBlobsRequest();
                blobsRequest.setNumberOfBlobs(blobCount);
                try {
                    final SyncCallMetadata<CreateBlobsResponse> metadata = SyncCallMetadata
                            .constructInstance(SyncCallMetadata.CREATE_BLOBS,
                                    mSubscriberId);
                    // The response body is a CreateBlobsResponse whose blob list uploadAttachments
                    // indexes by position.
                    return mRPC.makeRequest(ATTACHMENT_URI, blobsRequest, metadata,"").getResponse();
                } catch (WhispersyncServerException ex) {
                    // Server errors are tagged as upload failures, with a description, before
                    // being rethrown to createBlobs.
                    ex.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
                    ex.setDescription("Error creating attachments");
                    throw ex;
                }
            }
        }, mRetryPolicy);
        // The task first runs after the policy's wait time, in milliseconds, so each call is
        // delayed by at least that much.
        mWhispersyncExecutor.schedule(result, mRetryPolicy.getWaitTime(), TimeUnit.MILLISECONDS);
        return result;
    }

    /**
     * Same unwrapping as createBlobs: a cause that none of the four checks propagates ends up
     * inside a RuntimeException.
     */
    private GetBlobResponse getBlob(final String blobUrl) throws IOException, InterruptedException {
        Deferred<GetBlobResponse> result = getBlobAsync(blobUrl);
        try {
            return result.get();
        } catch (ExecutionException e) {
            StaticUtils.propagateIfPossible(e.getCause(), IllegalArgumentException.class);
            StaticUtils.propagateIfPossible(e.getCause(), WhispersyncServerException.class);
            StaticUtils.propagateIfPossible(e.getCause(), WhispersyncClientException.class);
            StaticUtils.propagateIfPossible(e.getCause(), IOException.class);
            throw new RuntimeException(e);
        }
    }

    private Deferred<GetBlobResponse> getBlobAsync(final String blobUrl) {
        Deferred<GetBlobResponse> result = new Deferred<GetBlobResponse>(mWhispersyncExecutor, new Callable<GetBlobResponse>() {
            @Override
            public GetBlobResponse call() throws Exception {
                try {
                    SyncCallMetadata<GetBlobResponse> metadata = SyncCallMetadata.constructInstance(SyncCallMetadata.GET_BLOB, mSubscriberId);
                    // The blob URL is the request URI as is, with no body, and the request does
                    // not follow redirects.
                    return mRPC.makeRequestNoRedirect(blobUrl, null, metadata,"").getResponse();
                } catch (WhispersyncServerException e) {
                    // Tagged as a download failure so callers can tell it from upload errors.
                    e.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
                    e.setDescription("Error downloading attachment");
                    throw e;
                }
            }
        });
        mWhispersyncExecutor.schedule(result, mRetryPolicy.getWaitTime(), TimeUnit.MILLISECONDS);
        return result;
    }

    /**
     * Holds each key's request, target blob and running transfer between the loop that starts the
     * uploads and the loop that waits on them.
     */
    private static final class AttachmentUpload {
        public BlobUpload mDest;
        public LocalAttachment mSrcFile;
        public Upload mTransfer;
        public PutObjectRequest mRequest;
    }
}
