/*
 * Demonstrates client use of the syncable data store for one namespace: open a string map dataset
 * by name or by walking the namespace directory, read and edit records, then flush. Conflicts are
 * resolved by writing the chosen side back into the map and flushing again. Listeners are
 * subscribed per namespace or per dataset through Notifications, and each subscription here is
 * terminated right after it is created. Synchronize, upload and download each block on the
 * returned Future and sort failures by the cause of the ExecutionException.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.LocalStoreException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class Sample {

    /**
     * Every data store instance and subscription in this class is scoped to this namespace.
     */
    private static final String MY_NAMESPACE = "TEST_NAMESPACE";
    /**
     * Used only by the per-dataset subscription; getDatasetWithName opens a different literal
     * name.
     */
    private static final String MY_DATASET = "TEST_DATASET";

    public void getDatasetWithName(Context context)
    {

        SyncableStringMap dataset =
                SyncableDataStore
                        .getInstance(context, MY_NAMESPACE)
                        .openOrCreateStringMap("MyWellKnownDataset");

        workWithMap(dataset);

        // Runs after workWithMap has flushed, so its conflicts are read after the local edits were
        // written.
        workWithMapConflicts(dataset);
    }

    private void getAllDatasets(Context context)
    {

        SyncableDataStore sessionUserDataAccess = SyncableDataStore.getInstance(context, MY_NAMESPACE);
        SyncableDataDirectory directory = sessionUserDataAccess.openDirectory();

        // Visits every dataset info in the namespace directory; only entries passing
        // isDesiredEntry are opened.
        for (SyncableDatasetInfo datasetInfo : directory) {
            if (isDesiredEntry(datasetInfo)) {
                SyncableStringMap dataset = sessionUserDataAccess.openOrCreateStringMap(datasetInfo.getName());

                workWithMap(dataset);
            }
        }

    }

    /**
     * Returns true for every entry, so as written every dataset in the directory is opened.
     */
    private boolean isDesiredEntry(SyncableDatasetInfo entry)
    {
        // app can use whatever logic possible to skip irrelevant/obsolete datasets
        return true;
    }

    private void workWithMap(SyncableStringMap dataset)
    {

        String val = dataset.get("record2read");

        use(val);

        dataset.put("record2add", "some value");

        dataset.remove("record2remove");

        // The put and remove above are followed by flush; a SyncableDeletedException is caught and
        // ignored, treating a dataset deleted meanwhile as gone.
        try {
            dataset.flush();
        }
        catch (SyncableDeletedException e) {
            // gone
        }
    }

    private void use(String value) {
    }

    private void workWithMapConflicts(SyncableStringMap dataset)
    {
        Set<Conflict<Map.Entry<String, String>>> conflicts = dataset.getConflicts();

        // Keeps the local side of each conflict by putting its key and value back, then the flush
        // below writes that choice.
        for (Conflict<Map.Entry<String, String>> conflict : conflicts) {
            dataset.put(conflict.getLocal().getKey(), conflict.getLocal().getValue());
        }

        try {
            dataset.flush();
        }
        catch (SyncableDeletedException e) {
            // gone
        }
    }

    private void subscribeNamespaceUpdates() {

        // keep the reference to a subscription and save it locally, (for ex. - in a WeakHashMap<OwnerContext, Collection< String > > )
        Subscription subscription = Notifications.subscribeToNamespace(MY_NAMESPACE, new SyncableDatasetListener<SyncableDatasetInfo>() {
            @Override
            public void onChanges(SyncableDatasetInfo owner, Set<Change<SyncableDatasetInfo>> changes) {
                // SEE Notifications for details.
            }

            @Override
            public void onConflicts(SyncableDatasetInfo owner, Set<Conflict<SyncableDatasetInfo>> conflicts) {
                // SEE Notifications for details.
            }
        });

        // When the listener is not needed anymore,
        subscription.terminate();
    }

    private void subscribeDatasetUpdates(Context context)
    {
        // keep the reference to a subscription and save it locally, (for ex. - in a WeakHashMap<OwnerContext, Collection< String > > )
        final SyncableDataStore dataStore = SyncableDataStore.getInstance(context, MY_NAMESPACE);
        // Listener for a single string map dataset; onChanges does nothing and only conflicts are
        // handled.
        Subscription subscription = Notifications.subscribeToSyncableStringMap(MY_NAMESPACE, MY_DATASET, new SyncableDatasetListener<Map.Entry<String, String>>() {

            @Override
            public void onChanges(SyncableDatasetInfo owner, Set<Change<Map.Entry<String, String>>> changes) {
            }

            @Override
            public void onConflicts(SyncableDatasetInfo owner, Set<Conflict<Map.Entry<String, String>>> conflicts) {

                // Opens the dataset named by the owner info, so the same listener works for
                // whichever dataset raised the conflicts.
                SyncableStringMap map = dataStore.openOrCreateStringMap(owner.getName());

                for (Conflict<Map.Entry<String, String>> conflict : conflicts) {

                    // When the cloud copy was deleted, the local entry is put back; otherwise the
                    // cloud key and value replace the local one.
                    if (conflict.isCloudDeleted())
                    {
                        // so - need to (re)create the dataset.
                        map.put(conflict.getLocal().getKey(), conflict.getLocal().getValue());
                        continue;
                    }

                    map.put(conflict.getCloud().getKey(), conflict.getCloud().getValue());
                }

            }
        });

        // When the listener is not needed anymore,
        subscription.terminate();
    }

    private void synchronize(Context context)
    {
        SyncableDataStore dataStore = SyncableDataStore.getInstance(context, MY_NAMESPACE);

        try {
            Future<Boolean> result = dataStore.synchronize();
            // get() blocks the caller until the synchronization finishes; the Boolean result is
            // not inspected and an InterruptedException is swallowed.
            result.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e)
        {
            // The real failure is the ExecutionException's cause: expired credentials and local
            // store problems are told apart, and any other cause falls through unhandled.
            if ( e.getCause() instanceof AccessDeniedException )
            {
                // credentials expired.
            }else
                if (e.getCause() instanceof LocalStoreException)
                {
                    // problem in the local store.
                }
        }
    }

    private void upload(Context context)
    {
        SyncableDataStore dataStore = SyncableDataStore.getInstance(context, MY_NAMESPACE);

        try {
            Future<Boolean> result = dataStore.upload();
            // Same blocking pattern as synchronize, for the upload direction only.
            result.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e)
        {
            if ( e.getCause() instanceof AccessDeniedException )
            {
                // credentials expired.
            }else
            if (e.getCause() instanceof LocalStoreException)
            {
                // problem in the local store.
            }
        }
    }

    private void download(Context context)
    {
        SyncableDataStore dataStore = SyncableDataStore.getInstance(context, MY_NAMESPACE);

        try {
            Future<Boolean> result = dataStore.download();
            // Same blocking pattern as synchronize, for the download direction only.
            result.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e)
        {
            if ( e.getCause() instanceof AccessDeniedException )
            {
                // credentials expired.
            }else
            if (e.getCause() instanceof LocalStoreException)
            {
                // problem in the local store.
            }
        }
    }
}
