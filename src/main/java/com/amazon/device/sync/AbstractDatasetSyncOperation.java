/*
 * Base for sync operations bound to one named dataset within a namespace, adding dataset-level
 * failure handling to SyncOperation. When the cloud reports the resource as unavailable, it
 * removes the dataset's local rows from the snapshot and pending tables in one transaction. Only
 * if rows were actually removed does it tell listeners of the namespace's data directory that the
 * dataset was DELETED. Equality and hashCode both extend the superclass's with the dataset name,
 * so the two stay consistent.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.failures.LocalStoreException;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collections;

abstract class AbstractDatasetSyncOperation extends SyncOperation
{
    private final String mNamespace;
    private final String mDatasetName;

    protected AbstractDatasetSyncOperation(final int id,
                                           final String description,
                                           final String namespace,
                                           final String datasetName,
                                           final WhispersyncClientException.SyncDirection syncDirection,
                                           final Synchronizer.SyncActionScope syncActionScope,
                                           final DCPLog log)
    {
        super(id, description, syncDirection, syncActionScope, log);

        // Both names are checked here because every later step, from exception building to table
        // deletion and equality, dereferences them.
        Checks.checkNotNull(namespace, IllegalArgumentException.class, "Namespace cannot be null");
        Checks.checkNotNull(datasetName, IllegalArgumentException.class, "Datasetname cannot be null");

        mNamespace = namespace;
        mDatasetName = datasetName;
    }

    @Override
    protected LocalStoreException generateLocalStoreException()
    {
        // Reports local store failures against the dataset name together with this operation's
        // description and sync direction.
        return new LocalStoreException(mDescription, mDatasetName, mSyncDirection);
    }

    @Override
    protected void handleResourceNotAvailableException(final Context context,
                                                       final
                                                       ResourceNotAvailableException resourceNotAvailableException)
    {
        // The dataset is gone on the cloud, so its local copies are dropped before anyone is told
        // about it.
        final int deletedCount = deleteDatasetFromSnapshotAndPendingTables(context);
        // A dataset with no local rows produces no notification; for example one snapshot row plus
        // zero pending rows gives a count of 1 and a notification is sent.
        if (deletedCount > 0)
        {
            final SyncableDatasetInfo datasetInfo = new SyncableDatasetInfo(mNamespace,
                                                                            DatasetType.StringMap,
                                                                            mDatasetName);
            final SyncableDatasetInfo datasetDirectoryInfo =
                    SyncableDatasetInfo.getSyncableDataDirectoryInfo(mNamespace);
            // The change is addressed to the namespace's data directory, since the directory is
            // what lists the deleted dataset, and it carries the dataset info with a null second
            // value and type DELETED.
            final Change<SyncableDatasetInfo> change = new Change<SyncableDatasetInfo>(datasetInfo,
                                                                                       null,
                                                                                       Change.Type.DELETED);
            Notifications.notifyChanges(datasetDirectoryInfo, Collections.singleton(change));
        }
    }

    /**
     * Returns the combined number of rows deleted from both tables, which the caller uses to
     * decide whether to notify.
     */
    private int deleteDatasetFromSnapshotAndPendingTables(final Context context)
    {
        final SQLiteDatabaseWrapper db = SyncDb.open(context);
        try
        {
            // Both deletions share one transaction so the snapshot and pending tables are changed
            // together or not at all.
            db.beginTransaction();
            final NamespacesTable namespacesTable = new NamespacesTable(db);
            // Looking the namespace up through getIdOrCreate means an id exists even for a
            // namespace not yet stored, so the table objects can be built.
            final long namespaceId = namespacesTable.getIdOrCreate(mNamespace);

            final SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(db,
                                                                                          mNamespace,
                                                                                          namespaceId);
            int deletedCount = snapshotDatasetsTable.delete(mDatasetName);
            final PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, mNamespace, namespaceId);
            // Pending rows are matched by this dataset's name and the DELETION and NONE pending
            // actions passed here.
            deletedCount += pendingDatasetsTable.deleteByNameAndPendingAction(Collections.singleton(mDatasetName),
                                                                              SyncContract.Datasets.PendingAction.DELETION,
                                                                              SyncContract.Datasets.PendingAction.NONE);
            // Marked successful only after both deletions complete; an exception above skips this
            // line.
            db.setTransactionSuccessful();
            return deletedCount;
        }
        finally
        {
            // Runs even on an exception, so the transaction is always ended and the database
            // closed; without the success mark the changes are not committed.
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // getClass comparison rather than instanceof keeps two different subclasses with the same
        // dataset name unequal.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        final AbstractDatasetSyncOperation that = (AbstractDatasetSyncOperation)o;

        return mDatasetName.equals(that.mDatasetName);
    }

    @Override
    public int hashCode()
    {
        // Standard 31-multiplier combination of the superclass hash with the dataset name hash,
        // matching the fields compared in equals.
        int result = super.hashCode();
        result = 31 * result + mDatasetName.hashCode();
        return result;
    }
}
