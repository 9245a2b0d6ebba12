package com.amazon.device.sync;

import static com.amazon.dcp.framework.Checks.checkFalse;
import static com.amazon.dcp.framework.Checks.checkNotEmpty;
import static com.amazon.dcp.framework.Checks.checkNotNull;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.gear.StaticUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;

public class SyncableDataStore {
	public static final int MAX_NAMESPACE_LENGTH = 1024;

	@GuardedBy("NAMESPACE_TO_DATASTORE")
	private static final Map<String, DatastoreReference> NAMESPACE_TO_DATASTORE = new HashMap<String, DatastoreReference>();
	@GuardedBy("NAMESPACE_TO_DATASTORE")
	private static final ReferenceQueue<SyncableDataStore> UNUSED_DATASTORES = new ReferenceQueue<SyncableDataStore>();

	/**
	 * Soft references to the opened maps. References whose maps have been
	 * collected are enqueued in <code>mUnusedMaps</code> and their entries are
	 * removed by {@link #clearUnusedMaps()}.
	 */
	@GuardedBy("mOpenLock")
	private final Map<String, StringMapReference> mOpenedMaps = new HashMap<String, StringMapReference>();
	@GuardedBy("mOpenLock")
	private ReferenceQueue<SyncableStringMap> mUnusedMaps = new ReferenceQueue<SyncableStringMap>();

	@Inject
	private Tracer mTracer;

	@GuardedBy("mOpenLock")
	private SoftReference<SyncableDataDirectory> mOpenedDirectory = null;

	private final Object mOpenLock = new Object();

	private final Context mContext;
	private final String mNamespace;

	private volatile boolean mDeleted = false;

	/**
	 * @throws IllegalArgumentException
	 *             if context or namespace is null, if namespace is empty, or
	 *             if namespace is too long.
	 */
	public static SyncableDataStore getInstance(Context context, String namespace) {
		checkNotNull(context, IllegalArgumentException.class, "context may not be null");
		checkNotNull(namespace, IllegalArgumentException.class, "namespace may not be null");
		checkFalse(namespace.length() > MAX_NAMESPACE_LENGTH, IllegalArgumentException.class, "namespace is too long");
		checkFalse(namespace.isEmpty(), IllegalArgumentException.class, "namespace cannot be empty");

		SyncableDataStore store;

		synchronized (NAMESPACE_TO_DATASTORE) {
			if (NAMESPACE_TO_DATASTORE.containsKey(namespace)) {
				store = NAMESPACE_TO_DATASTORE.get(namespace).get();
			} else {
				store = null;
			}

			if (store == null || store.mDeleted) {
				store = new SyncableDataStore(context, namespace);
				NAMESPACE_TO_DATASTORE.put(namespace, new DatastoreReference(store));
			}

			/*
			 * Check and clear (if any) the references and keep the storage size
			 * small.
			 */
			clearUnusedDatastores();
		}

		return store;
	}

	SyncableDataStore(Context context, String namespace) {
		mContext = context;
		mNamespace = namespace;

		SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
	}

	public String getNamespace() {
		return mNamespace;
	}

	Context getContext() {
		return mContext;
	}

	public final SyncableDataDirectory openDirectory() {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		StaticUtils.ensureNotRunningOnMainThread();

		return mTracer.traceOnCurrentThread(Tracer.Traces.OPEN_DIRECTORY, new BaseTracer.NotThrowingCallable<SyncableDataDirectory>() {
			public SyncableDataDirectory call() {
				return doOpenDirectory();
			}
		});
	}

	SyncableDataDirectory doOpenDirectory() {
		SyncableDataDirectory dir;

		synchronized (mOpenLock) {
			createDirectorySubscription();

			if (mOpenedDirectory != null) {
				dir = mOpenedDirectory.get();
			} else {
				dir = null;
			}
			if (dir == null) {
				dir = SyncableDataDirectory.open(this);
				mOpenedDirectory = new SoftReference<SyncableDataDirectory>(dir);
			}

			clearUnusedMaps();

			return dir;
		}
	}

	void createDirectorySubscription() {
		CreateDirectorySubscriptionOperation op = new CreateDirectorySubscriptionOperation(mContext);
		op.execute();
	}

	/**
	 * Opens the map if it exists, or creates a new map of the specified name if
	 * one does not already exist.
	 *
	 * @throws IllegalArgumentException
	 *             if name is empty or null, or if it is too long.
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public final SyncableStringMap openOrCreateStringMap(final String name) {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		checkNotNull(name, IllegalArgumentException.class, "name cannot be null");
		checkFalse(name.length() > SyncableDataset.MAX_NAME_LENGTH, IllegalArgumentException.class, "name is too long");
		checkFalse(name.isEmpty(), IllegalArgumentException.class, "name cannot be empty");

		StaticUtils.ensureNotRunningOnMainThread();

		return mTracer.traceOnCurrentThread(Tracer.Traces.OPEN_OR_CREATE_STRING_MAP, new BaseTracer.NotThrowingCallable<SyncableStringMap>() {
			public SyncableStringMap call() {
				return doOpenOrCreateStringMap(name);
			}
		});
	}

	SyncableStringMap doOpenOrCreateStringMap(String name) {
		SyncableStringMap map;

		synchronized (mOpenLock) {
			if (mOpenedMaps.containsKey(name)) {
				map = mOpenedMaps.get(name).get();
			} else {
				map = null;
			}
			if (map == null || map.isDeleted()) {
				map = SyncableStringMap.open(this, name);
				mOpenedMaps.put(name, new StringMapReference(map));

				SyncableDataDirectory dir;
				if (mOpenedDirectory != null) {
					dir = mOpenedDirectory.get();
				} else {
					dir = null;
				}

				if (dir != null) {
					dir.onDatasetCreated(new SyncableDatasetInfo(map));
				}
			}
			clearUnusedMaps();
		}

		return map;
	}

	/**
	 * Deletes the map and all of its data from the storage.
	 *
	 * @throws IllegalArgumentException
	 *             if name is null or empty
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public void deleteMap(final String name) {
		mTracer.traceOnCurrentThread(Tracer.Traces.DELETE_MAP, new BaseTracer.NotThrowingCallable<Void>() {
			public Void call() {
				Set<String> names = new HashSet<String>();
				names.add(name);

				deleteMaps(names);
				return null;
			}
		});
	}

	/**
	 * Deletes the maps and all of their data from the storage.
	 *
	 * @param names
	 *            the names of the maps to be removed
	 * @throws IllegalArgumentException
	 *             if names is empty or any entry in names is null or empty
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public void deleteMaps(final Set<String> names) {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		checkNotEmpty(names, IllegalArgumentException.class, "Names cannot be empty");
		for (String name : names) {
			checkNotEmpty(name, IllegalArgumentException.class, "Empty name");
		}

		StaticUtils.ensureNotRunningOnMainThread();

		mTracer.traceOnCurrentThread(Tracer.Traces.DELETE_MAPS, new BaseTracer.NotThrowingCallable<Void>() {
			public Void call() {
				doDeleteMaps(names);
				return null;
			}
		});
	}

	void doDeleteMaps(final Set<String> names) {
		SyncableStringMap map;
		SyncableDataDirectory dir;

		synchronized (mOpenLock) {
			for (String name : names) {
				if (mOpenedMaps.containsKey(name)) {
					map = mOpenedMaps.get(name).get();
				} else {
					map = null;
				}
				if (map != null) {
					map.setDeleted();
					mOpenedMaps.remove(name);
				}
			}

			DeleteDatasetsDbOperation op = new DeleteDatasetsDbOperation(mContext, names, mNamespace);
			op.execute();

			if (mOpenedDirectory != null) {
				dir = mOpenedDirectory.get();
			} else {
				dir = null;
			}

			if (dir != null) {
				for (String name : names) {
					dir.onDatasetDeleted(new SyncableDatasetInfo(mNamespace, DatasetType.StringMap, name));
				}
			}
			clearUnusedMaps();
		}
	}

	/**
	 * Starts a synchronization of all datasets in this SyncableDataStore's
	 * namespace with the Sync Service.
	 *
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public Future<Boolean> synchronize() {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		/*
		 * Opportunistically clear unused map references.
		 */
		clearUnusedMaps();
		return Synchronizer.getInstance().synchronizeAll(mNamespace);
	}

	/**
	 * Starts uploading local changes of all datasets in this
	 * SyncableDataStore's namespace to the Sync Service.
	 *
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public Future<Boolean> upload() {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		/*
		 * Opportunistically clear unused map references.
		 */
		clearUnusedMaps();
		return Synchronizer.getInstance().uploadAll(mNamespace);
	}

	/**
	 * Starts downloading remote changes from the Sync Service for all datasets
	 * in this SyncableDataStore's namespace.
	 *
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public Future<Boolean> download() {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		/*
		 * Opportunistically clear unused map references.
		 */
		clearUnusedMaps();
		return Synchronizer.getInstance().downloadAll(mNamespace);
	}

	/**
	 * Starts a synchronization of the given dataset with the Sync Service.
	 *
	 * @param type
	 *            the type of dataset to synchronize
	 * @param datasetName
	 *            the name of the dataset to synchronize, if type is directory
	 *            then the name is ignored.
	 *
	 * @throws IllegalArgumentException
	 *             if the dataset type is null, or if name is null or empty
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public Future<Boolean> synchronize(final DatasetType type, final String datasetName) {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		checkNotNull(type, IllegalArgumentException.class, "type cannot be null");
		checkNotEmpty(datasetName, IllegalArgumentException.class, "dataset name cannot be null");
		/*
		 * Opportunistically clear unused map references.
		 */
		clearUnusedMaps();

		switch (type) {
		case StringMap:
			return Synchronizer.getInstance().synchronizeDataset(mNamespace, datasetName);
		case Directory:
			return Synchronizer.getInstance().synchronizeDirectory(mNamespace);
		default:
			throw new IllegalArgumentException(type + " is unknown");
		}
	}

	/**
	 * Starts uploading local changes of the given dataset to the Sync Service.
	 *
	 * @param type
	 *            the type of dataset to upload
	 * @param datasetName
	 *            the name of the dataset to upload, if type is directory then
	 *            this will be ignored
	 *
	 * @throws IllegalArgumentException
	 *             if the dataset type is null, or if name is null or empty
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public Future<Boolean> upload(final DatasetType type, final String datasetName) {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		checkNotNull(type, IllegalArgumentException.class, "type cannot be null");
		checkNotEmpty(datasetName, IllegalArgumentException.class, "dataset name cannot be null");
		/*
		 * Opportunistically clear unused map references.
		 */
		clearUnusedMaps();

		switch (type) {
		case StringMap:
			return Synchronizer.getInstance().uploadDataset(mNamespace, datasetName);
		case Directory:
			return Synchronizer.getInstance().uploadDirectory(mNamespace);
		default:
			throw new IllegalArgumentException(type + " is unknown");
		}
	}

	/**
	 * Starts downloading remote changes from the Sync Service for the given
	 * dataset.
	 *
	 * @param type
	 *            the type of dataset to download
	 * @param datasetName
	 *            the name of the dataset to download, if type is directory
	 *            then the name is ignored
	 *
	 * @throws IllegalArgumentException
	 *             if the dataset type is null, or if name is null or empty
	 * @throws IllegalStateException
	 *             if the storage has been cleared
	 */
	public Future<Boolean> download(final DatasetType type, final String datasetName) {
		checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
		checkNotNull(type, IllegalArgumentException.class, "type cannot be null");
		checkNotEmpty(datasetName, IllegalArgumentException.class, "dataset name cannot be null");
		/*
		 * Opportunistically clear unused map references.
		 */
		clearUnusedMaps();

		switch (type) {
		case StringMap:
			return Synchronizer.getInstance().downloadDataset(mNamespace, datasetName);
		case Directory:
			return Synchronizer.getInstance().downloadDirectory(Constants.CLIENT_INITIATED);
		default:
			throw new IllegalArgumentException(type + " is unknown");
		}
	}

	/**
	 * Clears all the local data from the storage. Every open SyncableDataStore
	 * is marked as deleted and the database file is removed. Note that this
	 * will cause data loss of any local data that was not synced with the
	 * server.
	 *
	 * @throws IOException
	 *             if the database file could not be deleted
	 */
	public static void clearLocalStorage(Context context) throws IOException {
		StaticUtils.ensureNotRunningOnMainThread();
		synchronized (NAMESPACE_TO_DATASTORE) {
			for (DatastoreReference ref : NAMESPACE_TO_DATASTORE.values()) {
				SyncableDataStore sds = ref.get();

				if (sds != null) {
					sds.clear();
				}
			}
			NAMESPACE_TO_DATASTORE.clear();

			File dbFile = SyncDb.getDbFile(context);
			if (dbFile.exists()) {
				if (!dbFile.delete()) {
					throw new IOException("Unable to delete file " + dbFile);
				}
			}

			SyncDb.reset();
		}
	}

	boolean isDeleted() {
		return mDeleted;
	}

	void closeDataset(SyncableDataset<?> set) {
		synchronized (mOpenLock) {
			switch (set.getType()) {
			case StringMap:
				mOpenedMaps.remove(set.getName());
				break;
			case Directory:
				mOpenedDirectory = new SoftReference<SyncableDataDirectory>(null);
				break;
			default:
				break;
			}
		}
	}

	private void clear() {
		synchronized (mOpenLock) {
			mDeleted = true;
			mOpenedDirectory = new SoftReference<SyncableDataDirectory>(null);
			mOpenedMaps.clear();
		}
	}

	/**
	 * Checks and cleans the opened map references.
	 */
	private void clearUnusedMaps() {
		synchronized (mOpenLock) {
			StringMapReference ref;

			while ((ref = (StringMapReference) mUnusedMaps.poll()) != null) {
				mOpenedMaps.remove(ref.mName, ref);
			}
		}
	}

	/**
	 * Checks and cleans the opened {@link SyncableDataStore} references.
	 */
	private static void clearUnusedDatastores() {
		synchronized (NAMESPACE_TO_DATASTORE) {
			DatastoreReference ref;

			while ((ref = (DatastoreReference) UNUSED_DATASTORES.poll()) != null) {
				NAMESPACE_TO_DATASTORE.remove(ref.mNamespace, ref);
			}
		}
	}

	private class StringMapReference extends SoftReference<SyncableStringMap> {
		final String mName;

		StringMapReference(SyncableStringMap r) {
			super(r, mUnusedMaps);
			mName = r.getName();
		}
	}

	private static class DatastoreReference extends SoftReference<SyncableDataStore> {
		final String mNamespace;

		public DatastoreReference(SyncableDataStore ds) {
			super(ds, UNUSED_DATASTORES);
			mNamespace = ds.getNamespace();
		}
	}
}
