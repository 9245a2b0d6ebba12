/*
 * Claims the datasets of one namespace whose pending action is creation or deletion and returns
 * them keyed by dataset name. In one transaction it looks up or creates the namespace id, reads
 * the matching rows from the pending datasets table, and marks those rows as in progress under
 * this operation id. It then copies the identifier, links and owner from the snapshot table into
 * the deleted ones. The read, the mark and the copy share one transaction, so they commit together
 * or not at all.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

import java.util.Map;

/**
 *  All the database operations which is used to get datasets that have pending changes.
 */
final class GetPendingDatasetsDbOperation {
    
    private final Context mContext;
    
    private final String mNamespace;
    
    private final int mOperationId;
    
    public GetPendingDatasetsDbOperation(Context context, String namespace, int operationId) {
        mContext = context;
        mNamespace = namespace;
        mOperationId = operationId;
    }

    /**
     * Get a {@link Map} where the key is dataset name and the value is {@link Dataset} for datasets
     * that have pending changes.
     * 
     * @return {@link Map} where the key is dataset name and the value is {@link Dataset}
     */
    public Map<String, Dataset> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext);
        
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
        
    }

    private Map<String, Dataset> executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            
            Map<String, Dataset> datasets = getModifiedDatasets(db, namespaceId);
            populateDatasetsWithSnapshotInformation(db, namespaceId, datasets);
                
            db.setTransactionSuccessful();
            
            return datasets;
        } finally {
            db.endTransaction();
        }
    }

    private void populateDatasetsWithSnapshotInformation(SQLiteDatabaseWrapper db,
            long namespaceId, Map<String, Dataset> datasets) {
        SnapshotDatasetsTable datasetsTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);

        for (Map.Entry<String, Dataset> e : datasets.entrySet()) {
            // Only entries flagged deleted are filled from the snapshot; created entries keep what
            // the pending table returned.
            if (e.getValue().isIsDeleted()) {
                populateWithSnapshotInfo(e.getValue(), datasetsTable);
            }
        }
    }

    private void populateWithSnapshotInfo(Dataset dataset, SnapshotDatasetsTable datasetsTable) {
        Dataset snapshotDataset = datasetsTable.getDataset(dataset.getName());

        // A deleted dataset with no snapshot row is left as read from the pending table, with no
        // identifier, links or owner copied.
        if (snapshotDataset != null) {
            dataset.setIdentifier(snapshotDataset.getIdentifier());
            dataset.setLinks(snapshotDataset.getLinks());
            dataset.setOwner(snapshotDataset.getOwner());
        }
    }

    private Map<String, Dataset> getModifiedDatasets(SQLiteDatabaseWrapper db, long namespaceId) {
        PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, mNamespace, 
                namespaceId);
        
        Map<String, Dataset> modifiedDatasets = pendingDatasetsTable.getDatasetsByPendingAction(
                SyncContract.Datasets.PendingAction.CREATION, 
                SyncContract.Datasets.PendingAction.DELETION);  

        // The mark uses the key set of the map just read, so only datasets returned by this call
        // are claimed; an empty map is still passed on.
        pendingDatasetsTable.markDatasetsAsInProgress(modifiedDatasets.keySet(), mOperationId);
        
        return modifiedDatasets;
    }

}
