package com.amazon.device.sync;

import java.util.Set;
import java.util.concurrent.Future;

public interface SyncableDataset<T> {
	public static final int MAX_NAME_LENGTH = 1024;

	String getNamespace();

	String getName();

	DatasetType getType();

	/**
	 * Flushes the contents of the dataset to storage.
	 *
	 * @throws SyncableDeletedException
	 *             if the dataset has been deleted
	 */
	void flush() throws SyncableDeletedException;

	/**
	 * Closes the dataset.
	 */
	@Deprecated
	void close();

	/**
	 * Checks if the dataset has been closed.
	 */
	boolean isClosed();

	/**
	 * Resets the dataset, discarding local changes.
	 *
	 * @throws SyncableDeletedException
	 *             if the dataset has been deleted
	 *
	 * @see #download()
	 */
	void reset() throws SyncableDeletedException;

	/**
	 * Fetches the latest version of the dataset.
	 *
	 * @throws SyncableDeletedException
	 *             if the dataset has been deleted
	 */
	void fetch() throws SyncableDeletedException;

	/**
	 * Returns true if the dataset has any outstanding conflicts.
	 *
	 * @see #getConflicts()
	 */
	boolean hasConflicts();

	/**
	 * Starts a synchronization of this dataset with the Sync Service.
	 *
	 * @see #getConflicts()
	 * @see Conflict
	 */
	Future<Boolean> synchronize();

	/**
	 * Starts uploading local changes of this dataset to the Sync Service.
	 *
	 * @see #getConflicts()
	 * @see Conflict
	 */
	Future<Boolean> upload();

	/**
	 * Starts downloading remote changes from the Sync Service for this dataset.
	 *
	 * @see #getConflicts()
	 * @see Conflict
	 */
	Future<Boolean> download();

	/**
	 * Gets the current set of conflicts of this dataset.
	 *
	 * @see Conflict
	 */
	Set<Conflict<T>> getConflicts();
}
