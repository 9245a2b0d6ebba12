/*
 * Immutable description of one dataset by namespace, type and name, built from explicit parts or
 * copied from a live SyncableDataset so it can be passed on without holding the dataset. equals
 * and hashCode use all three fields and accept a null name, so instances work as set or map keys.
 */
package com.amazon.device.sync;

public class SyncableDatasetInfo {
	private final String mNamespace;
	private final DatasetType mType;
	private final String mName;

	SyncableDatasetInfo(String namespace, DatasetType type, String name) {
		mNamespace = namespace;
		mType = type;
		mName = name;
	}

	SyncableDatasetInfo(SyncableDataset<?> dataset) {
		mNamespace = dataset.getNamespace();
		mType = dataset.getType();
		mName = dataset.getName();
	}

	public String getNamespace() {
		return mNamespace;
	}

	public DatasetType getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	static SyncableDatasetInfo getSyncableDataDirectoryInfo(String namespace) {
		// Directory infos use the type's string form as their name, so any two for one namespace
		// are equal.
		return new SyncableDatasetInfo(namespace, DatasetType.Directory, DatasetType.Directory.toString());
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof SyncableDatasetInfo) {
			SyncableDatasetInfo anotherInfo = (SyncableDatasetInfo) another;
			// Namespace is dereferenced directly, so it must be non-null here and in hashCode;
			// only name may be null.
			return mNamespace.equals(anotherInfo.getNamespace())
					&& (mName == null ? anotherInfo.getName() == null : mName.equals(anotherInfo.getName()))
					&& mType == anotherInfo.getType();
		}

		return false;
	}

	@Override
	public int hashCode() {
		int prime = 43;

		int result = 1;
		result = prime * result + mNamespace.hashCode();
		result = prime * result + (mName == null ? 0 : mName.hashCode());
		result = prime * result + mType.hashCode();

		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", namespace = " + mNamespace + ", type = " + mType + ", name = " + mName;
	}
}
