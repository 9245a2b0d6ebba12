/*
 * Holds one immutable map entry in one of four shapes, chosen by the constructor: a deletion
 * marker, plain text, text with a cloud attachment, or text with a local file attachment. The
 * getters report the text and the attachment's length and type, whichever form the attachment
 * takes, and throw for deleted entries. toRecord turns the entry into a wire Record for upload,
 * and it refuses entries that still hold a local file.
 */
package com.amazon.device.sync.cloud;

import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.device.sync.rpc.CloudAttachment;
import com.amazon.device.sync.rpc.LocalAttachment;
import com.amazon.whispersync.Blob;
import com.amazon.whispersync.Record;

/**
 * A Map entry that was downloaded from the cloud, or one that is about to be uploaded
 * to the cloud. Its attachment is held either as a cloud attachment, which is downloaded
 * on demand, or as a local file that still has to be uploaded.
 */
class EntryImpl implements SyncableCloudMap.Entry {

    private final String mKey;
    private final long mVersion;
    private final String mText;
    private final boolean mIsDeleted;
    /**
     * At most one of mAttachment and mFile is non-null, since each constructor sets at most one of
     * them.
     */
    private final CloudAttachment mAttachment;
    private final LocalAttachment mFile;

    /**
     * Builds a deletion marker: text and both attachments stay null, so getText and the attachment
     * getters throw for it and hasAttachment is false.
     */
    EntryImpl(final String key, final long version) {
        mKey = key;
        mVersion = version;
        mText = null;
        mIsDeleted = true;
        mAttachment = null;
        mFile = null;
    }

    EntryImpl(final String key, final long version, final String text) {
        mKey = key;
        mVersion = version;
        mText = text;
        mIsDeleted = false;
        mAttachment = null;
        mFile = null;
    }

    EntryImpl(final String key, final long version, final String text, final CloudAttachment attachment) {
        mKey = key;
        mVersion = version;
        mText = text;
        mIsDeleted = false;
        mAttachment = attachment;
        mFile = null;
    }

    /**
     * toRecord throws for an entry built here for as long as mFile is set.
     */
    EntryImpl(final String key, final long version, final String text, final LocalAttachment file) {
        mKey = key;
        mVersion = version;
        mText = text;
        mIsDeleted = false;
        mAttachment = null;
        mFile = file;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public long getVersion() {
        return mVersion;
    }

    @Override
    public boolean isDeleted() {
        return mIsDeleted;
    }

    @Override
    public boolean hasAttachment() {
        // Reports either attachment form, whether it is a cloud attachment or a local file.
        return mAttachment != null || mFile != null;
    }

    @Override
    public String getAttachmentInfo() {
        return mAttachment.getAttachmentInfo();
    }

    @Override
    public String getText() {
        if (mIsDeleted) {
            throw new IllegalStateException("can't get text of deleted entry");
        }
        return mText;
    }

    @Override
    public long getAttachmentLength() {
        if (mIsDeleted) {
            throw new IllegalStateException("deleted entry");
        }
        // The cloud attachment is checked before the local file, and with neither set the method
        // throws.
        if (mAttachment != null) {
            return mAttachment.getContentLength();
        }
        if (mFile != null) {
            // The length is read from the file on disk at call time, so it follows any later
            // change to that file.
            return mFile.getFile().length();
        }
        throw new IllegalStateException("no attachment");
    }

    @Override
    public String getAttachmentType() {
        if (mIsDeleted) {
            throw new IllegalStateException("deleted entry");
        }
        if (mAttachment != null) {
            return mAttachment.getContentType();
        }
        if (mFile != null) {
            return mFile.getContentType();
        }
        throw new IllegalStateException("no attachment");
    }

    /**
     * Return the file if this entry carries a local file as attachment, or null otherwise.
     */
    LocalAttachment getFile() {
        return mFile;
    }

    /**
     * The version becomes the server sync count, and the given timestamp is stored as passed.
     */
    Record toRecord(final String lastUpdateTime) {
        Record r = new Record();
        r.setKey(mKey);
        r.setServerSyncCount(mVersion);
        r.setIsDeleted(isDeleted());
        r.setLastUpdatedTime(lastUpdateTime);
        // Any local file blocks the conversion, even though the record fields above are already
        // set.
        if (mFile != null) {
            throw new IllegalStateException("Can't upload a record with uploading attachments first");
        }
        if (!isDeleted()) {
            // A cloud attachment is combined with the text into a blob and stored as JSON with
            // type BLOB; otherwise the text goes out as TEXT. Deleted records carry a null value
            // and a null type.
            if (mAttachment != null) {
                Blob b = mAttachment.toBlob(mText);
                r.setValue(StaticUtils.toJson(b));
                r.setType("BLOB");
            } else {
                r.setValue(mText);
                r.setType("TEXT");
            }
        } else {
            r.setValue(null);
            r.setType(null);
        }
        return r;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntryImpl entry = (EntryImpl) o;

        if (mVersion != entry.mVersion) return false;
        // The key is dereferenced here, so equals expects a non-null key on this entry.
        if (!mKey.equals(entry.mKey)) return false;
        if (mIsDeleted != entry.mIsDeleted) return false;
        if (mText != null ? !mText.equals(entry.mText) : entry.mText != null) return false;
        if (mAttachment != null ? !mAttachment.equals(entry.mAttachment) : entry.mAttachment != null) return false;
        if (mFile != null ? !mFile.equals(entry.mFile) : entry.mFile != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mKey.hashCode();
        // Folds the 64-bit version into an int by XORing its high and low halves: version
        // (1L<<32)|5 gives 5 ^ 1 = 4.
        result = 31 * result + (int) (mVersion ^ (mVersion >>> 32));
        // Null fields are skipped rather than hashed as zero, so an absent text adds no extra
        // multiplication by 31.
        if (mText != null) {
            result = 31 * result + mText.hashCode();
        }
        if (mAttachment != null) {
            result = 31 * result + mAttachment.hashCode();
        }
        if (mFile != null) {
            result = 31 * result + mFile.hashCode();
        }
        return result;
    }
}
