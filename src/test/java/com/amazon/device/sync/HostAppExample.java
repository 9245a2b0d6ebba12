/*
 * Runs the library end to end inside a Robolectric application against a local sync service, and
 * prints the outcome instead of asserting it. Setup writes the service's base URI into shared
 * preferences, starts SyncInit and seeds a shopping list file. The two samples then run on a
 * single worker thread. Afterwards the local store for TEST_NAMESPACE, the shopping list items and
 * the service's records are printed. The finally block stops the worker and the service even when
 * a sample throws.
 */
package com.amazon.device.sync;

import android.app.Application;
import android.content.Context;

import com.amazon.whispersync.service.SyncServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The example: a host app's part, with Robolectric as the Android host. It starts the sync service
 * stand-in, points the base-URI setting at it, starts the library as Application.onCreate does,
 * runs the two samples (com.amazon.device.sync.Sample and cloud.Sample, the latter on a shopping
 * list it writes) and prints what the local store and the service then hold.
 * Run it with: mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Seed content for shopping.list, in which both items carry sync_version 0 and modified true.
     */
    private static final String SHOPPING_LIST = "{\"items\":{"
            + "\"milk\":{\"key\":\"milk\",\"value\":\"2 litres\",\"sync_version\":0,\"modified\":true},"
            + "\"eggs\":{\"key\":\"eggs\",\"value\":\"12\",\"sync_version\":0,\"modified\":true}}}";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncServiceStandIn service = SyncServiceStandIn.start();
        // public calls refuse the main thread
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // This is stored before SyncInit.onCreate so the library starts with the service's
            // address in its settings; commit() writes it synchronously.
            app.getSharedPreferences("dcp_settings", 0).edit()
                    .putString("com.amazon.device.sync.SYNC_BASE_URI", service.getBaseUri()).commit();
            new SyncInit().onCreate(app);
            // The file is written under the app's files directory before either sample runs.
            Files.write(app.getFileStreamPath("shopping.list").toPath(), SHOPPING_LIST.getBytes(StandardCharsets.UTF_8));

            // get() blocks the test thread until the worker finishes and rethrows any failure
            // wrapped in ExecutionException, so a sample error fails the test.
            worker.submit(() -> {
                new Sample().getDatasetWithName(app);
                new com.amazon.device.sync.cloud.Sample().getDatasetWithName(app);
                printLocalStore(app, "TEST_NAMESPACE");
                // Reads shopping.list back as UTF-8 JSON and prints only its items object.
                System.out.println("shopping.list items: " + new JSONObject(new String(
                        Files.readAllBytes(app.getFileStreamPath("shopping.list").toPath()), StandardCharsets.UTF_8)).get("items"));
                printService(service.getBaseUri());
                return null;
            }).get();
        } finally {
            // shutdownNow interrupts the worker if it is still running, and the service is stopped
            // either way.
            worker.shutdownNow();
            service.stop();
        }
    }

    private static void printLocalStore(Context context, String namespace) {
        // Each dataset listed in the namespace's directory is opened as a string map, and every
        // entry is printed.
        SyncableDataStore store = SyncableDataStore.getInstance(context, namespace);
        for (SyncableDatasetInfo info : store.openDirectory()) {
            SyncableStringMap map = store.openOrCreateStringMap(info.getName());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                System.out.println("local store: " + namespace + "/" + info.getName() + " " + entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    /** Lists the service's datasets and records through its HTTP interface. */
    private static void printService(String baseUri) throws Exception {
        // Starts from the datasets listing under the base URI; each dataset's links.records value
        // gives the URL of its records.
        JSONArray datasets = get(baseUri + "whispersync/v2/data/my/datasets").getJSONArray("datasets");
        for (int i = 0; i < datasets.length(); i++) {
            JSONObject dataset = datasets.getJSONObject(i);
            JSONObject records = get(dataset.getJSONObject("links").getString("records")).getJSONObject("records");
            for (Iterator<String> keys = records.keys(); keys.hasNext();) {
                String key = keys.next();
                JSONObject record = records.getJSONObject(key);
                // optString tolerates a record without a value field, while getLong requires
                // serverSyncCount and throws JSONException if it is absent.
                System.out.println("service: " + dataset.getString("namespace") + "/" + dataset.getString("name") + " "
                        + key + "=" + record.optString("value") + " (version " + record.getLong("serverSyncCount") + ")");
            }
        }
    }

    private static JSONObject get(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Every request carries the same fixed bearer Authorization header.
        connection.setRequestProperty("Authorization", "Bearer example");
        // An error status of 400 or higher makes getInputStream throw. Otherwise the body is read
        // whole as UTF-8 JSON and the stream is closed.
        try (InputStream body = connection.getInputStream()) {
            return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
