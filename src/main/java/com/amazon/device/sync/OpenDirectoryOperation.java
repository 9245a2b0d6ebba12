/*
 * Lists the datasets of one namespace as SyncableDatasetInfo values keyed by dataset name.
 * Snapshot datasets are merged with datasets created or deleted offline in the pending table,
 * inside one transaction. execute opens and closes its own database, while executeWithDB uses a
 * database the caller owns and manages.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class OpenDirectoryOperation {
    private final Context mContext;
    private final String mNamespace;

    public OpenDirectoryOperation(Context context, String namespace) {
        mContext = context;
        mNamespace = namespace;
    }

    public Map<String, SyncableDatasetInfo> execute() {
        final SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    public Map<String, SyncableDatasetInfo> executeWithDB(SQLiteDatabaseWrapper db) {
        Map<String, SyncableDatasetInfo> datasetInfoMap;
        db.beginTransaction();
        try {
            // getIdOrCreate inserts a namespace row when none exists, so this lookup can write to
            // the database.
            long namespaceHandleId = NamespacesTable.getIdOrCreate(db, mNamespace);
            if (SyncDb.isNamespaceExist(namespaceHandleId)) {
                final Map<String, Dataset> datasets =
                        mergeSnapshotAndPendingDatasets(db, namespaceHandleId);
                datasetInfoMap = convertDatasetsToDatasetInfo(datasets);
            } else {
                // A namespace id that fails the existence check yields an empty map instead of an
                // exception.
                datasetInfoMap = Collections.emptyMap();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return datasetInfoMap;
    }

    private Map<String, Dataset> mergeSnapshotAndPendingDatasets(SQLiteDatabaseWrapper db,
            long namespaceHandleId) {
        final SnapshotDatasetsTable snapshotDatasetsTable =
                new SnapshotDatasetsTable(db, mNamespace, namespaceHandleId);
        final PendingDatasetsTable pendingDatasetsTable =
                new PendingDatasetsTable(db, mNamespace, namespaceHandleId);

        final Map<String, Dataset> snapshotDatasets = snapshotDatasetsTable.getDatasets();
        final Map<String, Dataset> datasetsCreatedSincePreviousSnapshot =
                pendingDatasetsTable.getDatasetsCreatedOffline();
        final Map<String, Dataset> datasetsDeletedSincePreviousSnapshot =
                pendingDatasetsTable.getDatasetsDeletedOffline();
        // Merge
        snapshotDatasets.putAll(datasetsCreatedSincePreviousSnapshot);
        for (String key : datasetsDeletedSincePreviousSnapshot.keySet()) {
            // The snapshot map is changed in place and returned as the merged result.
            snapshotDatasets.remove(key);
        }
        return snapshotDatasets;
    }

    private Map<String, SyncableDatasetInfo> convertDatasetsToDatasetInfo(
            Map<String, Dataset> datasetData) {
        final Map<String, SyncableDatasetInfo> infos =
                new HashMap<String, SyncableDatasetInfo>();
        for (Dataset dataset : datasetData.values()) {
            // NOTE: Every dataset is reported as a String Map.
            final String name = dataset.getName();
            // Every dataset gets the StringMap type, whatever type it has in storage.
            final SyncableDatasetInfo info =
                    new SyncableDatasetInfo(
                            dataset.getNamespace(),
                            DatasetType.StringMap,
                            name);
            infos.put(name, info);
        }
        return infos;
    }
}
