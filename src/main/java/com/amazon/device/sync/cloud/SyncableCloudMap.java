package com.amazon.device.sync.cloud;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.Conflict;
import com.amazon.device.sync.SyncableDeletedException;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.device.sync.rpc.AttachmentRPC;
import com.amazon.device.sync.rpc.CloudAttachment;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.LocalAttachment;
import com.amazon.device.sync.rpc.PaginatedResponse;
import com.amazon.whispersync.Acknowledgment;
import com.amazon.whispersync.Blob;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a map of syncable data in the cloud. SyncableCloudMap can create new Entry
 * objects, download and upload changed entries and their attachments, and delete itself.
 */
public final class SyncableCloudMap {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final SettingInteger MAX_UPLOAD_SIZE = new SettingInteger(
            SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.MAX_UPLOAD_SIZE", 20);
    private static final Dataset DUMMY = new Dataset();
    
    /**
     * A key-value pair that has identifies an individual entry in the map.
     * <pre>
     *  String    key - An unique identifiable string for this entry.
     *  long version - The server sync count/version of the entry.
     *  String   text - The main value of the entry as a string.
     *  Attachment att - Optional. The content and metadata of a file associated with the entry.
     * </pre>
     */
    public interface Entry {

        String getKey();
        long getVersion();
        String getText();
        boolean isDeleted();
        boolean hasAttachment();

        /**
         * This method returns data only if this entry has already been uploaded.
         * @return The URL of the uploaded file.
         */
        String getAttachmentInfo();
        /**
         * This method returns data only if this entry has been downloaded.
         * @return The length of the uploaded file.
         */
        long getAttachmentLength();
        /**
         * This method returns data only if the entry has been downloaded.
         * @return The metadata type of the uploaded file.
         */
        String getAttachmentType();
    }
    
    // Fixed at construction
    private final SyncableCloud mCloud;
    private final String mName;
    private final String mSelfUrl;

    // This token changes as we sync with the cloud
    private volatile String mRecordsUrl;
    private volatile boolean mDeleted;
    
    SyncableCloudMap(SyncableCloud cloud, String name,
            String selfUrl, String recordsUrl, boolean isDeleted) {
        mCloud = cloud;
        mName = name;
        mSelfUrl = selfUrl;
        mRecordsUrl = recordsUrl;
        mDeleted = isDeleted;
    }
    
    SyncableCloudMap(SyncableCloud cloud, JSONObject token) {
        mCloud = cloud;
        Checks.checkEquals(token.optString("ns"), getNamespace(),
                IllegalArgumentException.class, "Bad token");
        Checks.checkNotEmpty(token.optString("name"), IllegalArgumentException.class, "Bad token");
        Checks.checkNotEmpty(token.optString("l.f"), IllegalArgumentException.class, "Bad token");
        Checks.checkNotEmpty(token.optString("l.self"), IllegalArgumentException.class, "Bad token");
        mName = token.optString("name");
        mRecordsUrl = token.optString("l.f");
        mSelfUrl = token.optString("l.self");
        mDeleted = false;
    }

    /**
     * Creates a simple entry with text data.
     * @param key An unique identifiable string for this entry.
     * @param version The version of the entry on the cloud being replaced.
     * @param text The main value of the entry as a string.
     * @return A new entry with the provided key and data, but no attachment.
     */
    public Entry newEntry(
            String key,
            long version,
            String text) {
        Checks.checkNotEmpty(key, IllegalArgumentException.class, "empty key");
        Checks.checkNotNull(text, IllegalArgumentException.class, "null text");
        return new EntryImpl(key, version, text);
    }

    /**
     * Creates a tombstone to delete this entry.
     * @param key       An unique identifiable string for this entry. 
     * @param version    The version of the entry on the cloud being replaced.
     * @return A new entry with the provided key and data, but no attachment.
     */
    public Entry newEntry(String key, long version) {
        Checks.checkNotEmpty(key, IllegalArgumentException.class, "empty key");
        Checks.checkTrue(version >= 0, IllegalArgumentException.class, "version is < 0");
        return new EntryImpl(key, version);
    }

    /**
     * Creates a complex entry with text data and a downloadable attachment.
     * @param key An unique identifiable string for this entry.
     * @param version The version of the entry on the cloud being replaced.
     * @param text The main value of the entry as a string.
     * @param attachmentInfo The URL or unique identifier of the uploaded attachment associated with the entry.
     * @return A new entry with the provided key and data and attachment.
     */
    public Entry newEntry(
            String key,
            long version,
            String text,
            String attachmentInfo) {
        Checks.checkNotEmpty(key, IllegalArgumentException.class, "empty key");
        Checks.checkTrue(version >= 0, IllegalArgumentException.class, "version is < 0");
        Checks.checkNotNull(text, IllegalArgumentException.class, "null text");
        Checks.checkNotEmpty(attachmentInfo, IllegalArgumentException.class, "empty attachment");
        return new EntryImpl(key, version, text, new CloudAttachment(attachmentInfo));
    }

    /**
     * Creates a complex entry with text data and a local attachment that can be uploaded.
     * @param key An unique identifiable string for this entry.
     * @param version The version of the entry on the cloud being replaced.
     * @param text The main value of the entry as a string.
     * @param file A local file that can be uploaded as the attachment associated with the entry.
     * @param contentType A content type used to open the file (for example, "application/pdf").
     * @return A new entry with the provided key and data and local attachment to be uploaded.
     */
    public Entry newEntry(
            String key,
            long version,
            String text,
            File file,
            String contentType) {
        Checks.checkNotNull(file, IllegalArgumentException.class, "Null file");
        Checks.checkTrue(version >= 0, IllegalArgumentException.class, "version is < 0");
        Checks.checkTrue(file.isFile(), IllegalArgumentException.class, "Not a file");
        LocalAttachment attachment = new LocalAttachment(file, contentType);
        return new EntryImpl(key, version, text, attachment);
    }
    
    /**
     * Gets the namespace for this map.
     * @return The namespace set in the {@link SyncableCloud}.
     */
    public String getNamespace() {
        return mCloud.getNamespace();
    }

    /**
     * Gets the name for this map.
     * @return The name of this map.
     */
    public String getName() {
        return mName;
    }
    
    /**
     * Downloads entries changed since the last sync.
     * @return the list of changed entries since the last sync.
     * @throws SyncableDeletedException
     *             Thrown when the map has been deleted on the cloud.
     * @throws IOException
     *             Thrown when an unexpected exception occurred.
     */
    public Collection<Entry> downloadChangedEntries() throws SyncableDeletedException, IOException {
        checkNotDeleted();
        StaticUtils.ensureNotRunningOnMainThread();

        DatasetListRPC datasets = new DatasetListRPC(mCloud.getContext(), mCloud.getNamespace());
        DatasetRPC dataset = datasets.createLocalDataset(DUMMY);

        try {
            PaginatedResponse<Record, GetRecordsLinks> recs = dataset.getRecords(mRecordsUrl);
            List<Entry> result = new ArrayList<Entry>();
            while (recs.hasNext()) {
                for (Record rec : recs.next()) {
                    result.add(recordToEntry(rec));
                }
            }
            mRecordsUrl = recs.getLinks().getFuture();
            return Collections.unmodifiableCollection(result);
        } catch (ResourceNotAvailableException e) {
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " has been deleted on the cloud");
        }
    }

    /**
     * Uploads entries changed since the last sync.
     * @param changes The list of changed entries since the last sync.
     * @throws SyncableDeletedException
     *             Thrown when the map has been deleted on the cloud.
     * @throws IOException
     *             Thrown when an unexpected exception occurred.
     */
    public UploadedChanges uploadChangedEntries(
            Collection<Entry> changes)
                            throws SyncableDeletedException, IOException {
        checkNotDeleted();
        StaticUtils.ensureNotRunningOnMainThread();

        if (!changes.isEmpty()) {
            Collection<Entry> updated = new ArrayList<Entry>();
            Collection<Conflict<Entry>> conflicts = new ArrayList<Conflict<Entry>>();
            Collection<Entry> resolved = new ArrayList<Entry>();
            int limit = MAX_UPLOAD_SIZE.getValue();
            for (Collection<Entry> page : StaticUtils.splitCollection(changes, limit)) {
                try {
                    UploadedChanges up = uploadEntriesPage(entriesByKey(page));
                    updated.addAll(up.getUploaded());
                    conflicts.addAll(up.getConflicts());
                    resolved.addAll(up.getResolved());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return new UploadedChanges(updated, conflicts, resolved);
        } else {
            return new UploadedChanges(changes, Collections.<Conflict<Entry>>emptyList(),
                    Collections.<Entry>emptyList());
        }
    }

    /**
     * Downloads an attachment.
     * @param attachmentInfo The URL or unique identifier of the uploaded attachment associated with the entry.
     * @param destination The file to download to. It must be writable.
     * @return True if the attachment was successfully downloaded
     * @throws SyncableDeletedException
     *             Thrown when the map has been deleted on the cloud.
     */
    public boolean downloadAttachment(
            String attachmentInfo,
            File destination) throws SyncableDeletedException {
        Checks.checkNotEmpty(attachmentInfo, IllegalArgumentException.class, "bad attachment");
        Checks.checkTrue(destination.canWrite(),
                IllegalArgumentException.class, "can't write to: " + destination);
        boolean result = false;
        try {
            AttachmentRPC rpc = new AttachmentRPC(mCloud.getContext());
            rpc.downloadAttachment(new CloudAttachment(attachmentInfo), destination);
            result = true;
        } catch (Exception e) {
            StaticUtils.propagateIfPossible(e, SyncableDeletedException.class);
        }
        return result;
    }
    
    /**
     * Deletes this map on the cloud.
     * @return True if the map was found and successfully deleted.
     * It returns false if the map was already deleted.
     * @throws IOException Thrown when an unexpected exception occurred.
     */
    public boolean deleteMap() throws IOException {
        boolean result;
        StaticUtils.ensureNotRunningOnMainThread();

        DatasetListRPC datasets = new DatasetListRPC(mCloud.getContext(), mCloud.getNamespace());
        DatasetRPC dataset = datasets.createLocalDataset(DUMMY);

        try {
            dataset.delete(mSelfUrl);
            result = true;
            mDeleted = true;
        } catch (ResourceNotAvailableException e) {
            // The dataset was already deleted
            result = false;
            mDeleted = true;
        }
        return result;
    }
    
    /**
     * Gets the continuation token that can be used to restore the SyncableCloudMap at a later time.
     * @return The continuation token used to store this map for later use.
     */
    public String getToken() {
        try {
            JSONObject result = new JSONObject()
                .put("ns", getNamespace())
                .put("name", getName())
                .put("l.f", mRecordsUrl)
                .put("l.self", mSelfUrl);
            return StaticUtils.wrapToken(result);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If the map is accessed after it has been deleted on the cloud, then this method will return true.
     * @return True if the map has been deleted.
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Represents the changes made on the cloud by the latest upload.
     */
    public static final class UploadedChanges {
        private final Collection<Entry> mUploaded;
        private final Collection<Conflict<Entry>> mConflicts;
        private final Collection<Entry> mResolved;

        private UploadedChanges(
                Collection<Entry> uploaded,
                Collection<Conflict<Entry>> conflicts,
                Collection<Entry> resolved) {
            mUploaded = uploaded;
            mConflicts = conflicts;
            mResolved = resolved;
        }

        /**
         * List of the entries successfully uploaded with new server-side version
         * @return Collection of uploaded entries
         */
        public Collection<Entry> getUploaded() {
            return mUploaded;
        }

        /**
         * List of conflicts detected between local entries and entries on the cloud. Conflicts
         * must be resolved for these local changes to be uploaded.
         * @return Collection of {@link Conflict} objects.
         */
        public Collection<Conflict<Entry>> getConflicts() {
            return mConflicts;
        }
        
        /**
         * List of resolved conflicts as applied to the cloud.
         * @return Collection of resolved entries as they are in the cloud.
         */
        public Collection<Entry> getResolved() {
            return mResolved;
        }
    }
    
    /**
     * Uploads a portion of all the changes.
     */
    private UploadedChanges uploadEntriesPage(
            Map<String, Entry> changes) throws IOException, SyncableDeletedException, InterruptedException {
        // Upload the new attachments
        // uploadNewAttachments removes them from the PUT request map
        // and replaces them with new entries that have the CloudAttachment information.
        uploadNewAttachments(changes);
        
        DatasetListRPC datasets = new DatasetListRPC(mCloud.getContext(), mCloud.getNamespace());
        DatasetRPC dataset = datasets.createLocalDataset(DUMMY);

        // Make an updates object
        String now = TimeUtils.getCurrentUTCTime(DATE_FORMAT);
        Map<String, Record> updates = new HashMap<String, Record>();
        for (Entry entry : changes.values()) {
            updates.put(entry.getKey(), ((EntryImpl)entry).toRecord(now));
        }

        PostUpdatesResponse resp;
        try {
            resp = dataset.updateRecords(updates.values(), mRecordsUrl, mCloud.getDirectoryUrl());
        } catch (ResourceNotAvailableException e) {
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " has been deleted on the cloud");
        }
        
        // Start processing the response
        List<Entry> uploaded = new ArrayList<Entry>();
        List<Conflict<Entry>> conflicts = new ArrayList<Conflict<Entry>>();
        List<Entry> resolved = new ArrayList<Entry>();

        // Set the server sync count for the updated entries
        for (Acknowledgment ack : resp.getSaved()) {
            updates.get(ack.getKey()).setServerSyncCount(ack.getServerSyncCount());
            uploaded.add(recordToEntry(updates.get(ack.getKey())));
        }

        // Save the resolved entries
        for (Record rec : resp.getResolved()) {
            Entry data = recordToEntry(rec);
            uploaded.add(data);
            resolved.add(data);
        }

        // Save the conflicts
        for (com.amazon.whispersync.Conflict conflict : resp.getConflicts().values()) {
            conflicts.add(new Conflict<Entry>(
                    recordToEntry(conflict.getLocal()), conflict.getLocal().isIsDeleted(),
                    recordToEntry(conflict.getCloud()), conflict.getCloud().isIsDeleted()));
        }

        mRecordsUrl = resp.getLinks().getRecords();
        mCloud.setDirectoryUrl(resp.getLinks().getDirectory());

        return new UploadedChanges(Collections.unmodifiableCollection(uploaded),
                Collections.unmodifiableCollection(conflicts),
                Collections.unmodifiableCollection(resolved));
    }

    // Uploads the local attachments and replaces their entries with ones referencing the
    // uploaded attachment; entries whose attachment was not uploaded are dropped from the map.
    private void uploadNewAttachments(
            Map<String, Entry> putRequests) throws IOException, InterruptedException {
        Map<String, LocalAttachment> newAttachments = new HashMap<String, LocalAttachment>();
        for (Map.Entry<String, Entry> pair : putRequests.entrySet()) {
            String key = pair.getKey();
            EntryImpl data = (EntryImpl) pair.getValue();
            if (data.getFile() != null) {
                newAttachments.put(key, data.getFile());
            }
        }
        if (!newAttachments.isEmpty()) {
            AttachmentRPC attachmentsRpc = new AttachmentRPC(mCloud.getContext());
            Map<String, CloudAttachment> results = attachmentsRpc.uploadAttachments(newAttachments);
            for (String key : newAttachments.keySet()) {
                EntryImpl old = (EntryImpl) putRequests.remove(key);
                if (results.containsKey(key)) {
                    CloudAttachment att = results.get(key);
                    EntryImpl replacement = new EntryImpl(key, old.getVersion(), old.getText(), att);
                    putRequests.put(key, replacement);
                }
            }
        }
    }

    private Map<String, Entry> entriesByKey(Collection<Entry> changes) {
        Map<String, Entry> result = new HashMap<String, Entry>(changes.size());
        for (Entry entry : changes) {
            result.put(entry.getKey(), entry);
        }
        return result;
    }
    
    private void checkNotDeleted() throws SyncableDeletedException {
        Checks.checkFalse(mDeleted, SyncableDeletedException.class, "map deleted on cloud");
    }
    
    private Entry recordToEntry(Record record) {
        Entry entry;
        if (record.isIsDeleted()) {
            entry = newEntry(record.getKey(), record.getServerSyncCount());
        } else if ("BLOB".equals(record.getType())) {
            Blob blob = StaticUtils.fromJson(record.getValue(), Blob.class);
            entry = new EntryImpl(record.getKey(), record.getServerSyncCount(),
                    blob.getData(), new CloudAttachment(blob));
        } else {
            entry = newEntry(record.getKey(), record.getServerSyncCount(), record.getValue());
        }
        return entry;
    }

}
