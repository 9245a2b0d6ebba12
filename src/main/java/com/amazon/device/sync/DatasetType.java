package com.amazon.device.sync;

/**
 * The kinds of datasets a namespace holds.
 */
public enum DatasetType {
	/**
	 * A map of string keys to string values ({@link SyncableStringMap}).
	 */
	StringMap,

	/**
	 * The list of datasets of a namespace ({@link SyncableDataDirectory}).
	 */
	Directory
}
