package com.amazon.device.sync;

import java.util.Set;

/**
 * Receives the events of a dataset a listener subscribed to through {@link Notifications}.
 *
 * @param <T> the type of the dataset's elements.
 */
public interface SyncableDatasetListener<T> {
	/**
	 * Called after changes to the dataset arrived.
	 *
	 * @param owner the dataset that changed
	 * @param changes the changes
	 */
	void onChanges(SyncableDatasetInfo owner, Set<Change<T>> changes);

	/**
	 * Called after conflicts between local and cloud values of the dataset were found.
	 *
	 * @param owner the dataset that holds the conflicts
	 * @param conflicts the conflicts
	 */
	void onConflicts(SyncableDatasetInfo owner, Set<Conflict<T>> conflicts);
}
