/*
 * Keeps a thread-safe string-to-string map whose entries are saved to local storage and
 * synchronized with the cloud. Each key maps to a SyncableEntry that holds the stored value, a
 * deleted flag, a dirty flag and, while a conflict is pending, the local side of that conflict.
 * Map operations find the entry in a ConcurrentHashMap and then lock that entry. Deletions leave a
 * deleted entry in place, so the deletion can be flushed later. doFlush saves the dirty entries,
 * doFetch merges stored records into entries that are not dirty, and doReset rebuilds the map from
 * storage. The key, value and entry views are live wrappers, and their iterators skip deleted
 * entries.
 */
package com.amazon.device.sync;

import static com.amazon.dcp.framework.Checks.checkFalse;
import static com.amazon.dcp.framework.Checks.checkNotNull;
import static com.amazon.dcp.framework.Checks.checkTrue;

import android.util.Log;

import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.whispersync.Record;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import net.jcip.annotations.NotThreadSafe;

public final class SyncableStringMap extends AbstractSyncableDataset<Map.Entry<String, String>> implements
        ConcurrentMap<String, String> {

    /**
     * Limits are counted in String.length() units, and only put (and so putAll) checks them: 62 *
     * 1024 gives 63488 for values.
     */
    public static final int MAX_KEY_LENGTH = 1024;
    public static final int MAX_VALUE_LENGTH = 62 * 1024;

    /**
     * The create operation runs before fetch so that fetch finds a stored dataset. A deletion
     * reported right after creation is turned into an IllegalStateException.
     */
    static SyncableStringMap open(SyncableDataStore dataStore, String name) {
        SyncableStringMap instance = new SyncableStringMap(dataStore, name);

        new CreateDatasetDbOperation(dataStore.getContext(), new SyncableDatasetInfo(instance))
                .execute();

        try {
            instance.fetch();
        } catch (SyncableDeletedException e) {
            throw new IllegalStateException("Dataset was deleted despite being created", e);
        }

        return instance;
    }

    /**
     * The unlocked get is a fast path. If another thread inserts the key first,
     * ConcurrentMap.putIfAbsent returns that thread's entry and the code falls through to the
     * locked path. A new entry starts dirty. A deleted entry counts as absent: for a key "a"
     * deleted earlier, oldValue stays null and setValue("x") makes the entry live and dirty again.
     */
    @Override
    public String putIfAbsent(String key, String value) {
        String oldValue = null;
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        checkNotNull(value, NullPointerException.class, "");

        SyncableEntry entry = mEntries.get(key);
        if (entry == null) {
            entry = mEntries.putIfAbsent(key, new SyncableEntry(key, value, true));
            if (entry == null) {
                return oldValue;
            }
        }

        // Both checks happen under one lock, so no other thread can delete or set the value
        // between them.
        synchronized (entry) {
            if (!entry.isDeleted()) {
                oldValue = entry.getValue();
            }

            if (entry.isDeleted()) {
                entry.setValue(value);
            }
        }

        return oldValue;
    }

    @Override
    public boolean remove(Object key, Object value) {
        boolean removed = false;
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        if (value != null) {
            SyncableEntry entry = mEntries.get(key);
            if (entry != null) {
                synchronized (entry) {
                    if (entry.isDeleted()) {
                        // already deleted
                    } else if (entry.getValue().equals(value)) {
                        removed = entry.delete() != null;
                    }
                }
            }
        }
        return removed;
    }

    @Override
    public boolean replace(String key, String oldValue, String newValue) {
        boolean replaced = false;
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        checkNotNull(oldValue, NullPointerException.class, "");
        checkNotNull(newValue, NullPointerException.class, "");
        SyncableEntry entry = mEntries.get(key);
        if (entry != null) {
            synchronized (entry) {
                if (!entry.isDeleted() && entry.getValue().equals(oldValue)) {
                    entry.setValue(newValue);
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    @Override
    public String replace(String key, String value) {
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        checkNotNull(value, NullPointerException.class, "");
        SyncableEntry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        } else {
            synchronized (entry) {
                if (entry.isDeleted()) {
                    return null;
                } else {
                    String oldValue = entry.getValue();
                    entry.setValue(value);
                    return oldValue;
                }
            }
        }
    }

    @Override
    public void clear() {
        checkNotClosed();
        for (String key : mEntries.keySet()) {
            remove(key);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        boolean contained = false;
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        SyncableEntry entry = mEntries.get(key);
        if (entry != null) {
            synchronized (entry) {
                if (!entry.isDeleted()) {
                    contained = true;
                }
            }
        }
        return contained;
    }

    @Override
    public boolean containsValue(Object value) {
        checkNotClosed();
        checkNotNull(value, NullPointerException.class, "");
        for (SyncableEntry entry : mEntries.values()) {
            synchronized (entry) {
                if (!entry.isDeleted() && entry.getValue().equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A key or value that is not a String gives false. Otherwise the check goes through get, so
     * deleted entries never match.
     */
    public boolean containsEntry(Map.Entry<?, ?> entry) {
        boolean contained = false;
        checkNotClosed();
        checkNotNull(entry, NullPointerException.class, "");
        checkNotNull(entry.getKey(), NullPointerException.class, "");
        checkNotNull(entry.getValue(), NullPointerException.class, "");
        if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
            String value = (String) entry.getValue();
            contained = value.equals(get(entry.getKey()));
        }
        return contained;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        checkNotClosed();
        mEntrySet = (mEntrySet == null) ? new EntrySet() : mEntrySet;
        return mEntrySet;
    }

    @Override
    public String get(Object key) {
        String value = null;
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        SyncableEntry entry = mEntries.get(key);
        if (entry != null) {
            synchronized (entry) {
                if (!entry.isDeleted()) {
                    value = entry.getValue();
                }
            }
        }
        return value;
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();
        for (SyncableEntry entry : mEntries.values()) {
            synchronized (entry) {
                if (!entry.isDeleted()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public Set<String> keySet() {
        checkNotClosed();
        mKeySet = (mKeySet == null) ? new KeySet() : mKeySet;
        return mKeySet;
    }

    @Override
    public String put(String key, String value) {
        String oldValue = null;
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        checkNotNull(value, NullPointerException.class, "");
        checkFalse(key.length() > MAX_KEY_LENGTH, IllegalArgumentException.class, "key too long");
        checkFalse(value.length() > MAX_VALUE_LENGTH, IllegalArgumentException.class,
                "value too long");

        SyncableEntry entry = mEntries.get(key);
        if (entry == null) {
            entry = mEntries.putIfAbsent(key, new SyncableEntry(key, value, true));
            if (entry == null) {
                return oldValue;
            }
        }

        synchronized (entry) {
            if (!entry.isDeleted()) {
                oldValue = entry.getValue();
            }
            entry.setValue(value);
        }
        return oldValue;
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        checkNotClosed();
        for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String remove(Object key) {
        checkNotClosed();
        checkNotNull(key, NullPointerException.class, "");
        SyncableEntry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        } else {
            synchronized (entry) {
                return entry.delete();
            }
        }
    }

    @Override
    public int size() {
        checkNotClosed();
        int size = 0;
        for (SyncableEntry entry : mEntries.values()) {
            synchronized (entry) {
                size += entry.isDeleted() ? 0 : 1;
            }
        }

        return size;
    }

    @Override
    public Collection<String> values() {
        checkNotClosed();
        mValues = (mValues == null) ? new ValuesCollection() : mValues;
        return mValues;
    }

    @Override
    protected void doClose() {
        mEntries = new ConcurrentHashMap<String, SyncableEntry>();
        mKeySet = null;
        mValues = null;
        mEntrySet = null;
    }

    @Override
    protected void doFlush() {
        Modified modified = new Modified();
        if (modified.hasNext()) {
            String updateTimeUTC = TimeUtils.getCurrentUTCTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
            HashMap<String, Record> updatedRecords = new HashMap<String, Record>();
            while (modified.hasNext()) {
                Record record = modified.next();
                record.setLastUpdatedTime(updateTimeUTC);
                updatedRecords.put(record.getKey(), record);
            }

            SaveRecordsDbOperation.Diff diff = new SaveRecordsDbOperation.Diff(getNamespace(), getName(),
                    updatedRecords.values());
            new SaveRecordsDbOperation(mDataStore.getContext(), diff).execute();
            // Entries may change while the save runs, so the dirty flag is cleared only if the
            // entry still matches what was saved. For example, if "v1" was saved and a put of "v2"
            // happened meanwhile, "v2" differs from "v1" and the entry stays dirty for the next
            // flush.
            for (Record record : updatedRecords.values()) {
                SyncableEntry entry = mEntries.get(record.getKey());
                synchronized (entry) {
                    boolean stillDirty = entry.isDeleted() ? !record.isIsDeleted() : !entry
                            .getValue().equals(record.getValue());
                    entry.setIsDirty(stillDirty);
                }
            }
        }
    }

    @Override
    protected void doFetch() {
        LoadRecordsDbOperation.CachedRecords cached = new LoadRecordsDbOperation(mDataStore.getContext(),
                getNamespace(), getName()).execute();
        Map<String, Record> records = cached.getBaseRecords();
        Map<String, Conflict<Map.Entry<String, String>>> conflicts = cached.getConflictedRecords();
        for (final Record record : records.values()) {
            final String key = record.getKey();
            SyncableEntry entry = mEntries.get(key);
            // A new key gets a clean entry, carrying the local conflict value if the key has one.
            // If another thread inserted the key first, the record is merged into that entry
            // below.
            if (entry == null) {
                if (conflicts.containsKey(key)) {
                    entry = new SyncableEntry(record, false, conflicts.get(key).getLocal()
                            .getValue());
                } else {
                    entry = new SyncableEntry(record, false);
                }
                entry = mEntries.putIfAbsent(key, entry);
                if (entry == null) {
                    continue;
                }
            }

            synchronized (entry) {
                // update throws on a dirty entry, and skipping it here keeps unsaved local edits
                // over the stored value. The conflict value is applied either way.
                if (!entry.isDirty()) {
                    entry.update(record);
                }
                if (conflicts.containsKey(key)) {
                    entry.setConflictValue(conflicts.get(key).getLocal().getValue());
                }
            }
        }
    }

    @Override
    protected void doReset() {
        LoadRecordsDbOperation.CachedRecords cached = new LoadRecordsDbOperation(mDataStore.getContext(),
                getNamespace(), getName()).execute();
        Map<String, Record> records = cached.getBaseRecords();
        Map<String, Conflict<Entry<String, String>>> conflicts = cached.getConflictedRecords();
        ConcurrentMap<String, SyncableEntry> newEntries =
                new ConcurrentHashMap<String, SyncableEntry>(records.size());
        for (Record record : records.values()) {
            String key = record.getKey();
            SyncableEntry entry = conflicts.containsKey(key) ? new SyncableEntry(record, false,
                    conflicts.get(key).getLocal().getValue()) : new SyncableEntry(record, false);
            newEntries.put(key, entry);
        }
        mEntries = newEntries;
    }

    @Override
    protected Future<Boolean> doSynchronize() {
        return Synchronizer.getInstance().synchronizeDataset(getNamespace(), getName());
    }

    @Override
    protected Future<Boolean> doUpload() {
        return Synchronizer.getInstance().uploadDataset(getNamespace(), getName());
    }

    @Override
    protected Future<Boolean> doDownload() {
        return Synchronizer.getInstance().downloadDataset(getNamespace(), getName());
    }

    @Override
    protected Set<Conflict<Entry<String, String>>> doGetConflicts() {
        Conflicts conflicts = new Conflicts();
        if (!conflicts.hasNext()) {
            return Collections.emptySet();
        }

        Set<Conflict<Entry<String, String>>> res =
                new HashSet<Conflict<Entry<String, String>>>();
        while (conflicts.hasNext()) {
            res.add(conflicts.next());
        }
        return res;
    }

    @Override
    protected boolean doHasConflicts() {
        Conflicts conflicts = new Conflicts();
        return conflicts.hasNext();
    }

    @Override
    public DatasetType getType() {
        return DatasetType.StringMap;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        int res = 0;
        for (Map.Entry<String, String> e : entrySet()) {
            res += e.hashCode();
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (this.size() != m.size()) {
                return false;
            }

            for (Map.Entry<String, String> e : this.entrySet()) {
                if (!e.getValue().equals(m.get(e.getKey()))) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, String> e : entrySet()) {
            sb.append(String.format("%s %s=%s", first ? "" : ",", e.getKey(), e.getValue()));
            first = false;
        }
        return sb.append('}').toString();
    }

    @Deprecated
    public void resetUncommitedChanges() throws SyncableDeletedException {
        reset();
    }

    /**
     * Volatile because doClose and doReset replace the map whole rather than mutating it. It holds
     * deleted entries too.
     */
    private volatile ConcurrentMap<String, SyncableEntry> mEntries =
            new ConcurrentHashMap<String, SyncableEntry>();
    private final String mName;
    /**
     * Cached views, created lazily by keySet, values and entrySet, and cleared by doClose.
     */
    private KeySet mKeySet;
    private ValuesCollection mValues;
    private EntrySet mEntrySet;

    /**
     * Private, so instances come only from open. The members are injected after super has set
     * mDataStore.
     */
    private SyncableStringMap(SyncableDataStore dataStore, String name) {
        super(dataStore);
        mName = name;
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(mDataStore.getContext()), this);
    }

    /**
     * mValue and mIsDeleted hold the stored or cloud state, or the local state after a local edit,
     * which also sets mIsDirty. While mHasConflict is set, mConflictValue holds the local side,
     * with null meaning deleted, and mValue holds the cloud side. Every method expects the caller
     * to hold this entry's monitor.
     */
    private final static class SyncableEntry {

        /**
         * A locally created entry starts with server sync count 0 and not deleted.
         */
        public SyncableEntry(String key, String value, boolean isDirty) {
            mKey = key;
            mValue = value;
            mServerSyncCount = 0;
            mIsDeleted = false;
            mIsDirty = isDirty;
            mHasConflict = false;
            mConflictValue = null;
        }

        public SyncableEntry(Record record, boolean isDirty) {
            mKey = record.getKey();
            mValue = record.getValue();
            mServerSyncCount = record.getServerSyncCount();
            mIsDeleted = record.isIsDeleted();
            mIsDirty = isDirty;
            mHasConflict = false;
            mConflictValue = null;
        }

        /**
         * A null conflictValue makes the entry read as deleted until the conflict is resolved.
         */
        public SyncableEntry(Record record, boolean isDirty, String conflictValue) {
            this(record, isDirty);
            mConflictValue = conflictValue;
            mHasConflict = true;
        }

        /**
         * The record carries the stored value and flags only. mConflictValue is not included.
         */
        public Record asWhispersyncRecord() {
            checkLocked(this);
            Record record = new Record();
            record.setKey(mKey);
            record.setValue(mValue);
            record.setIsDeleted(mIsDeleted);
            record.setServerSyncCount(mServerSyncCount);
            return record;
        }

        public boolean isDirty() {
            checkLocked(this);
            return mIsDirty;
        }

        public void setIsDirty(boolean dirty) {
            checkLocked(this);
            mIsDirty = dirty;
        }

        public void setConflictValue(String value) {
            checkLocked(this);
            mConflictValue = value;
            mHasConflict = true;
        }

        /**
         * A deleted record clears the value. Any pending conflict fields are left alone.
         */
        public void update(Record record) {
            checkLocked(this);
            checkFalse(isDirty(), IllegalStateException.class, "Dirty value accessed");
            mValue = record.isIsDeleted() ? null : record.getValue();
            mIsDeleted = record.isIsDeleted();
            mServerSyncCount = record.getServerSyncCount();
        }

        // While a conflict is pending, the local conflict value is what callers see.
        public boolean isDeleted() {
            checkLocked(this);
            // With a conflict whose local value is null, the entry reads as deleted even if the
            // cloud value "x" is live.
            return mHasConflict ? mConflictValue == null : mIsDeleted;
        }

        public String getValue() {
            checkLocked(this);
            // Throws on deleted entries, so every caller checks isDeleted first under the same
            // lock.
            checkFalse(isDeleted(), IllegalStateException.class, "Deleted value accessed");
            return mHasConflict ? mConflictValue : mValue;
        }

        /**
         * value must be non-null, because equals is called on it. Setting the value it already
         * has, with no conflict pending, leaves the entry clean.
         */
        public void setValue(String value) {
            checkLocked(this);
            // a pending conflict is resolved by any value put, the cloud value too
            if (mHasConflict || !value.equals(mValue)) {
                mValue = value;
                mIsDirty = true;
                mIsDeleted = false;
                mHasConflict = false;
                mConflictValue = null;
            }
        }

        public String delete() {
            // Returns the visible value before the deletion. For example, with a conflict whose
            // local side is deleted and a cloud value of "x", it returns null but still writes a
            // dirty deleted entry and clears the conflict.
            checkLocked(this);
            String oldValue = null;
            // a pending conflict is resolved by the deletion, even when the cloud value is deleted too
            if (mHasConflict || !mIsDeleted) {
                oldValue = isDeleted() ? null : getValue();
                mValue = null;
                mIsDeleted = true;
                mIsDirty = true;
                mHasConflict = false;
                mConflictValue = null;
            }
            return oldValue;
        }

        public boolean hasConflict() {
            checkLocked(this);
            return mHasConflict;
        }

        public Conflict<Entry<String, String>> asConflict() {
            // The local entry's value is null when the local side is deleted. The two booleans
            // passed along carry each side's deletion.
            checkLocked(this);
            checkTrue(hasConflict(), IllegalStateException.class, "not a conflict (TOCTOU?)");
            Map.Entry<String, String> local =
                    new AbstractMap.SimpleImmutableEntry<String, String>(mKey, mConflictValue);
            Map.Entry<String, String> cloud =
                    new AbstractMap.SimpleImmutableEntry<String, String>(mKey, mValue);
            return new Conflict<Map.Entry<String, String>>(local, mConflictValue == null, cloud,
                    mIsDeleted);
        }

        /**
         * Always logs the unlocked access, and throws while sExplodeNoisily is true.
         */
        private static void checkLocked(SyncableEntry entry) {
            if (!Thread.holdsLock(entry)) {
                Log.w("Sync", new IllegalStateException("Unlocked access"));
                if (sExplodeNoisily) {
                    throw new IllegalStateException("Unlocked access");
                }
            }
        }

        private final String mKey;
        private String mValue;
        private long mServerSyncCount;
        private boolean mIsDeleted;
        private boolean mIsDirty;
        private boolean mHasConflict;
        private String mConflictValue;
        /**
         * Static, so it applies to every entry. It starts as true, which makes an unlocked access
         * throw.
         */
        private static boolean sExplodeNoisily = true;
    }

    /**
     * Every operation delegates to the enclosing map, so the set always reflects the live entries.
     * contains and remove cast their argument, so a non-Entry argument throws ClassCastException.
     */
    class EntrySet extends AbstractSet<Entry<String, String>> {

        @Override
        public void clear() {
            SyncableStringMap.this.clear();
        }

        @Override
        public boolean contains(Object object) {
            return SyncableStringMap.this.containsEntry((Entry<?, ?>) object);
        }

        @Override
        public boolean isEmpty() {
            return SyncableStringMap.this.isEmpty();
        }

        @Override
        public Iterator<Entry<String, String>> iterator() {
            return new Entries();
        }

        @Override
        public boolean remove(Object object) {
            Entry<?, ?> e = (Entry<?, ?>) object;
            return SyncableStringMap.this.remove(e.getKey(), e.getValue());
        }

        @Override
        public int size() {
            return SyncableStringMap.this.size();
        }

    }

    /**
     * remove is inherited from AbstractCollection, which finds a match through the iterator and
     * calls its remove, and View deletes that current key.
     */
    class ValuesCollection extends AbstractCollection<String> {

        @Override
        public void clear() {
            SyncableStringMap.this.clear();
        }

        @Override
        public boolean contains(Object value) {
            return SyncableStringMap.this.containsValue(value);
        }

        @Override
        public boolean isEmpty() {
            return SyncableStringMap.this.isEmpty();
        }

        @Override
        public Iterator<String> iterator() {
            return new Values();
        }

        @Override
        public int size() {
            return SyncableStringMap.this.size();
        }
    }

    /**
     * remove returns true only when a live value was deleted.
     */
    class KeySet extends AbstractSet<String> {

        @Override
        public void clear() {
            SyncableStringMap.this.clear();
        }

        @Override
        public boolean contains(Object key) {
            return SyncableStringMap.this.containsKey(key);
        }

        @Override
        public boolean isEmpty() {
            return SyncableStringMap.this.isEmpty();
        }

        @Override
        public Iterator<String> iterator() {
            return new Keys();
        }

        @Override
        public boolean remove(Object key) {
            return SyncableStringMap.this.remove(key) == null ? false : true;
        }

        @Override
        public int size() {
            return SyncableStringMap.this.size();
        }
    }

    /**
     * setValue writes through to the map with put and then updates this copy. It does not re-read
     * the map's current value first.
     */
    class WriteThroughEntry extends AbstractMap.SimpleEntry<String, String> {

        public WriteThroughEntry(String key, String value) {
            super(key, value);
        }

        @Override
        public String setValue(String value) {
            checkNotNull(value, NullPointerException.class, "");
            SyncableStringMap.this.put(getKey(), value);
            return super.setValue(value);
        }
    }

    @NotThreadSafe
    abstract class View<U> implements Iterator<U> {

        protected abstract U transform(String key, SyncableEntry entry);

        protected boolean includeInView(String key, SyncableEntry entry) {
            return !entry.isDeleted();
        }

        protected View() {
            mInner = mEntries.keySet().iterator();
            mCurrentKey = null;
            mNextKey = null;
            mNextValue = null;

            // Looking ahead here means the first element is found and transformed while the
            // iterator is being built.
            advance();
        }

        @Override
        public boolean hasNext() {
            return mNextKey != null;
        }

        @Override
        public U next() {
            checkNotNull(mNextKey, NoSuchElementException.class, "");
            mCurrentKey = mNextKey;
            U ret = mNextValue;
            advance();
            return ret;
        }

        @Override
        public void remove() {
            checkNotNull(mCurrentKey, IllegalStateException.class, "remove() before next()");
            SyncableStringMap.this.remove(mCurrentKey);
            mCurrentKey = null;
        }

        private void advance() {
            while (mInner.hasNext()) {
                mNextKey = mInner.next();
                SyncableEntry entry = mEntries.get(mNextKey);
                // A key can be missing when doClose or doReset replaced the map after this
                // iterator was created, because lookups read the current field.
                if (entry == null) {
                    continue;
                }

                synchronized (entry) {
                    if (includeInView(mNextKey, entry)) {
                        mNextValue = transform(mNextKey, entry);
                        return;
                    }
                }
            }

            // Clearing both fields is what makes hasNext return false.
            mNextKey = null;
            mNextValue = null;
        }

        private final Iterator<String> mInner;
        private String mCurrentKey;
        private String mNextKey;
        private U mNextValue;
    }

    /**
     * Each entry is a copy of the value taken when the iterator reached it, and later map changes
     * do not show in it.
     */
    class Entries extends View<Map.Entry<String, String>> {

        @Override
        public Entry<String, String> transform(String key, SyncableEntry entry) {
            return new WriteThroughEntry(key, entry.getValue());
        }

    }

    class Values extends View<String> {

        @Override
        public String transform(String key, SyncableEntry entry) {
            return entry.getValue();
        }
    }

    class Keys extends View<String> {

        @Override
        public String transform(String key, SyncableEntry syncableRecord) {
            return key;
        }
    }

    /**
     * Selects dirty entries, including deleted ones, so that doFlush saves deletions too.
     */
    class Modified extends View<Record> {

        @Override
        public Record transform(String key, SyncableEntry entry) {
            return entry.asWhispersyncRecord();
        }

        @Override
        public boolean includeInView(String key, SyncableEntry entry) {
            return entry.isDirty();
        }
    }

    /**
     * Selects on the conflict flag alone, so entries whose local side is deleted are included.
     */
    class Conflicts extends View<Conflict<Entry<String, String>>> {

        @Override
        public Conflict<Entry<String, String>> transform(String key, SyncableEntry entry) {
            return entry.asConflict();
        }

        @Override
        public boolean includeInView(String key, SyncableEntry entry) {
            return entry.hasConflict();
        }
    }
}
