package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot counterpart of the datasets table, holding the datasets of a namespace in a separate table.
 */
class SnapshotDatasetsTable extends DatasetsTable {

    private static final String TABLE_NAME = SyncContract.Datasets.SNAPSHOT_TABLE_NAME;

    // construct query where statements for reuse in constructors
    private static final String NEEDS_DOWNLOAD_WHERE_STATEMENT = String.format("%s = ?", "needs_download");

    public SnapshotDatasetsTable(SQLiteDatabaseWrapper db, String namespace, long namespaceId) {
        super(db, namespace, namespaceId);
    }

    /**
     * Get the id for the passed in Dataset from the snapshot table.
     */
    public static long getId(SQLiteDatabaseWrapper db, String namespace, long namespaceId, String datasetName) {
        SnapshotDatasetsTable datasetsTable = new SnapshotDatasetsTable(db, namespace, namespaceId);
        return datasetsTable.getId(datasetName);
    }

    /**
     * Updates an existing Dataset or inserts a new one using a natural key.  Returns the id of the row
     * modified.
     */
    public long upsert(Dataset dataset) {
        return upsert(dataset, null); // no subscription status
    }

    /**
     * Updates an existing Dataset or inserts a new one using a natural key and sets is_subscribed_to_dataset
     * to the passed in status.
     */
    public long upsert(Dataset dataset, String isSubscribedToDataset) {
        // Convert the Dataset into ContentValues so we can insert it into the database.
        ContentValues contentValues = createDatasetRow(dataset, isSubscribedToDataset);

        // The where clause is implemented so that it works with our unique key constraint.
        String whereClause = getNamespaceAndDatasetSelection();

        String[] whereArgs = new String[]{String.valueOf(mNamespaceId), dataset.getName()};

        // Insert the Dataset if it does not already exist.
        return DBHelpers.upsert(mDb, TABLE_NAME, contentValues, whereClause, whereArgs);
    }

    /**
     * Used by multiple queries as the where clause is the same.
     */
    private String getNamespaceAndDatasetSelection() {
        return String.format("%s AND %s", NAMESPACE_WHERE_STATEMENT, DATASET_WHERE_STATEMENT);
    }

    /**
     * Used by multiple queries as the where clause is the same.
     */
    private String getNamespaceAndNeedsDownloadSelection() {
        return String.format("%s AND %s", NAMESPACE_WHERE_STATEMENT, NEEDS_DOWNLOAD_WHERE_STATEMENT);
    }

    /**
     * Updates multiple Dataset rows or inserts them if they don't already exist.
     */
    public Set<Long> bulkUpsert(Collection<Dataset> datasets) {
        // The returned list of keys we updated
        Set<Long> datasetIdsUpserted = new HashSet<>();

        // Update each Dataset passed in.
        for (Dataset dataset : datasets) {
            long datasetId = upsert(dataset);
            datasetIdsUpserted.add(datasetId);
        }

        return datasetIdsUpserted;
    }

    /**
     * Updates the subscription link.
     */
    public int updateSubscriptionLink(String datasetName, String subscriptionUri) {
        // The where clause is implemented so that it works with our unique key constraint.
        String whereClause = createNamespaceAndDatasetsWhereSelection(1);

        // Put the subscription link into the ContentValues that will be used to update the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put("subscription_uri", subscriptionUri);

        return mDb.update(TABLE_NAME, contentValues, whereClause, new String[]{String.valueOf(mNamespaceId), datasetName});
    }

    /**
     * Updates the records link.
     */
    public int updateRecordsLink(String datasetName, String recordsUri) {
        // The where clause is implemented so that it works with our unique key constraint.
        String whereClause = createNamespaceAndDatasetsWhereSelection(1);

        // Put the records link into the ContentValues that will be used to update the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put("records_uri", recordsUri);

        return mDb.update(TABLE_NAME, contentValues, whereClause, new String[]{String.valueOf(mNamespaceId), datasetName});
    }

    /**
     * Mark the dataset as not needing download anymore.
     */
    public int markAsDownloaded(String datasetName) {
        // The where clause is implemented so that it works with our unique key constraint.
        String whereClause = createNamespaceAndDatasetsWhereSelection(1);

        // Put needs_download to false into the ContentValues that will be used to update the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put("needs_download", false);

        return mDb.update(TABLE_NAME, contentValues, whereClause, new String[]{String.valueOf(mNamespaceId), datasetName});
    }

    /**
     * Updates the dataset's self link.
     */
    public int updateSelfLink(String datasetName, String link) {
        // The where clause is implemented so that it works with our unique key constraint.
        String whereClause = createNamespaceAndDatasetsWhereSelection(1);

        // Put the self link into the ContentValues that will be used to update the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put("self_uri", link);

        // This will be passed as args to the ? mark in the where clause to prevent sql injection.
        String[] whereArgs = new String[]{String.valueOf(mNamespaceId), datasetName};

        return mDb.update(TABLE_NAME, contentValues, whereClause, whereArgs);
    }

    /**
     * Returns the stored subscription status of the dataset, or null if the dataset is not found.
     */
    public String getIsSubscribedToDataset(String datasetName) {
        // This is the where clause we use to filter by our unique primary key (namespace and dataset name).
        String selection = getNamespaceAndDatasetSelection();
        // These arguments will be placed in the where clause via ? marks. This helps prevent sql injection.
        String[] selectionArgs = new String[]{String.valueOf(mNamespaceId), datasetName};

        Cursor cursor = mDb.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        return DBHelpers.runWithCursorOrThrow(cursor, new Task<String, Cursor>() {

            @Override
            public String execute(Cursor c) {
                String result;

                if (cursor.getCount() != 1) {
                    // that is bad!! each namespace/dataset should be unique
                    result = null;
                } else {
                    // get the subscription status for that row
                    cursor.moveToNext();
                    result = DBHelpers.getString(cursor, "is_subscribed_to_dataset");
                }

                return result;
            }
        });
    }

    /**
     * Returns the dataset whose name the passed in name or null if that dataset does not exist.
     */
    public Dataset getDataset(String datasetName) {
        // This is the where clause we use to filter by our unique primary key (namespace and dataset name).
        String selection = getNamespaceAndDatasetSelection();
        // These arguments will be placed in the WHERE clause via ? marks. This helps prevent sql injection.
        String[] selectionArgs = new String[]{String.valueOf(mNamespaceId), datasetName};

        Cursor cursor = mDb.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        return DBHelpers.runWithCursorOrThrow(cursor, new Task<Dataset, Cursor>() {

            @Override
            public Dataset execute(Cursor c) {
                Dataset dataset;

                if (cursor.getCount() != 1) {
                    // that is bad!! each namespace/dataset should be unique
                    dataset = null;
                } else {
                    // build the dataset from that row
                    cursor.moveToNext();
                    dataset = createDataset(cursor, mNamespace);
                }

                return dataset;
            }
        });
    }

    /**
     * Returns a map of names of {@link Dataset}s that exist in the database mapped to their {@link Dataset} objects.
     *
     * @return Map of names of {@link Dataset}s that exist in the database mapped to their {@link Dataset} objects.
     * An empty map if no {@link Dataset}s exist for the current instance's namespace.
     */
    public Map<String, Dataset> getDatasets() {
        // These will be turned into ? marks in the WHERE clause to prevent sql injection.
        String[] selectionArgs = new String[]{String.valueOf(mNamespaceId)};

        Cursor cursor = mDb.query(TABLE_NAME, null, NAMESPACE_WHERE_STATEMENT, selectionArgs, null, null, null);

        return DBHelpers.runWithCursorOrThrow(cursor, new Task<Map<String, Dataset>, Cursor>() {
            @Override
            public Map<String, Dataset> execute(Cursor c) {
                Map<String, Dataset> datasets = new HashMap<>();

                while (cursor.moveToNext()) {
                    Dataset dataset = createDataset(cursor, mNamespace);
                    datasets.put(dataset.getName(), dataset);
                }

                return datasets;
            }
        });
    }

    /**
     * Returns a map of names of {@link Dataset}s that need to be downloaded.
     */
    public Map<String, Dataset> getDatasetsThatNeedDownload() {
        // These will be turned into ? marks in the WHERE clause to prevent sql injection.
        // The needs_download column in the database is an integer, and stored as 1.
        String[] selectionArgs = new String[]{
                String.valueOf(mNamespaceId),
                String.valueOf(1)};

        Cursor cursor = mDb.query(TABLE_NAME, null, getNamespaceAndNeedsDownloadSelection(), selectionArgs, null, null, null);

        return DBHelpers.runWithCursorOrThrow(cursor, new Task<Map<String, Dataset>, Cursor>() {
            @Override
            public Map<String, Dataset> execute(Cursor c) {
                Map<String, Dataset> datasets = new HashMap<>();

                while (cursor.moveToNext()) {
                    Dataset dataset = createDataset(cursor, mNamespace);
                    datasets.put(dataset.getName(), dataset);
                }

                return datasets;
            }
        });
    }

    /**
     * Create a dataset model object from a cursor pointing to a dataset in the table.
     */
    static Dataset createDataset(Cursor cursor, String namespace) {
        String datasetName = DBHelpers.getString(cursor, "dataset_name");
        DatasetLinks datasetLinks = createDatasetLinks(cursor);

        Dataset dataset = new Dataset();
        dataset.setName(datasetName);
        dataset.setLinks(datasetLinks);
        dataset.setNamespace(namespace);
        return dataset;
    }

    /**
     * Converts a Dataset model object into ContentValues so it can be inserted/updated in the database.
     */
    private ContentValues createDatasetRow(Dataset dataset, String isSubscribedToDataset) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("dataset_name", dataset.getName());
        contentValues.put("namespace_id", mNamespaceId);
        contentValues.put("needs_download", true);

        populateLinks(dataset, contentValues);
        contentValues.put("is_subscribed_to_dataset", isSubscribedToDataset);

        return contentValues;
    }

    /**
     * Provides the DatasetLinks for the Dataset represented by cursor.
     */
    private static DatasetLinks createDatasetLinks(Cursor cursor) {
        DatasetLinks datasetLinks = new DatasetLinks();
        String selfLink = DBHelpers.getString(cursor, "self_uri");
        datasetLinks.setSelf(selfLink);
        String recordsLink = DBHelpers.getString(cursor, "records_uri");
        datasetLinks.setRecords(recordsLink);
        String subscriptionLink = DBHelpers.getString(cursor, "subscription_uri");
        datasetLinks.setSubscriptions(subscriptionLink);
        datasetLinks.setUpdates(recordsLink);
        return datasetLinks;
    }

    /**
     * Copies the links from the Dataset to the row being created by adding the links
     * to the contentValues.
     */
    private void populateLinks(Dataset dataset, ContentValues contentValues) {
        contentValues.put("self_uri", dataset.getLinks().getSelf());
        contentValues.put("records_uri", dataset.getLinks().getRecords());
        contentValues.put("subscription_uri", dataset.getLinks().getSubscriptions());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
