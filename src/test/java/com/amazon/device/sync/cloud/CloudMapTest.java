/*
 * Runs the cloud map API against the local sync service started by startService, with every public
 * call on the worker thread. The tests cover entry versions and deletions, stale-version
 * conflicts, the dataset directory, and attachments whose objects live under a per-test storage
 * folder. The sample test drives the shopping-list flow through the file shopping.list, which the
 * helpers at the end write and read back as JSON.
 */
package com.amazon.device.sync.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.device.sync.Conflict;
import com.amazon.device.sync.SyncTestSupport;
import com.amazon.device.sync.SyncableDeletedException;
import com.amazon.device.sync.cloud.SyncableCloudMap.Entry;
import com.amazon.device.sync.gear.TransferManagerFactory;
import com.amazon.device.sync.rpc.AttachmentRPC;
import com.amazon.device.sync.rpc.LocalAttachment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import wsync.com.amazonaws.AmazonServiceException;
import wsync.com.amazonaws.services.s3.AmazonS3;
import wsync.com.amazonaws.services.s3.model.ObjectMetadata;
import wsync.com.amazonaws.services.s3.model.PutObjectRequest;
import wsync.com.amazonaws.services.s3.transfer.TransferManager;

@RunWith(RobolectricTestRunner.class)
public class CloudMapTest extends SyncTestSupport {

    private static final String NS = "Shopping";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startServiceAndStorage() throws Exception {
        // The property is set before the service starts, so stored objects land in this test's
        // folder; the chunk test below walks this folder and deletes them.
        System.setProperty("wsync.storage.dir", tmp.newFolder("storage").getPath());
        // Starts the service with a page size of 50 and points the base-URI setting at it.
        startService(50);
    }

    @After
    public void dropStorage() {
        // TemporaryFolder deletes the folder after each test, so its path must not carry over into
        // the next test.
        System.clearProperty("wsync.storage.dir");
    }

    @Test
    public void entriesTravelBetweenCloudsWithVersionsAndDeletions() throws Exception {
        onWorker(() -> {
            SyncableCloudMap map = new SyncableCloud(app, NS).createMap("List");
            // New entries go up with version 0; the uploaded copies carry the versions the service
            // gave them.
            Map<String, Entry> first = byKey(map.uploadChangedEntries(Arrays.asList(
                    map.newEntry("milk", 0, "1l"), map.newEntry("eggs", 0, "6"))).getUploaded());
            // A newEntry with no value is a deletion: eggs comes back with isDeleted true, while
            // milk gets a higher version.
            Map<String, Entry> second = byKey(map.uploadChangedEntries(Arrays.asList(
                    map.newEntry("milk", first.get("milk").getVersion(), "2l"),
                    map.newEntry("eggs", first.get("eggs").getVersion()),
                    map.newEntry("tea", 0, "green"))).getUploaded());
            assertEquals("2l", second.get("milk").getText());
            assertTrue(second.get("eggs").isDeleted());
            assertTrue(second.get("milk").getVersion() > first.get("milk").getVersion());

            // A second SyncableCloud opening the map by its token acts as another client, and its
            // first download holds all three keys, including the deleted eggs.
            SyncableCloudMap other = new SyncableCloud(app, NS).openMap(map.getToken());
            Map<String, Entry> down = byKey(other.downloadChangedEntries());
            assertEquals(3, down.size());
            assertEquals("2l", down.get("milk").getText());
            assertEquals(second.get("milk").getVersion(), down.get("milk").getVersion());
            assertTrue(down.get("eggs").isDeleted());
            assertEquals("green", down.get("tea").getText());
            // A second download right after the first returns nothing, because that client has
            // already received every change.
            assertTrue(other.downloadChangedEntries().isEmpty());
            return null;
        });
    }

    // Sample on a shopping list file; a second run sends a deletion and brings another client's change
    @Test
    public void sampleKeepsShoppingListAndCloudConsistent() throws Exception {
        // Both items are written as modified with version 0, so the sample's first run must upload
        // them.
        writeList(new JSONObject().put("items", new JSONObject()
                .put("milk", item("milk", "2l", 0)).put("tea", item("tea", "green", 0))));
        runSample();
        JSONObject list = readList();
        // After the run the file holds the version the service gave milk, and tea is no longer
        // marked modified.
        long milk = item(list, "milk").getLong("sync_version");
        assertTrue(milk > 0);
        assertFalse(item(list, "tea").getBoolean("modified"));

        // The other client opens the same map through the sync_token that the sample saved in the
        // file.
        SyncableCloudMap other = onWorker(() -> new SyncableCloud(app, NS).openMap(list.getString("sync_token")));
        onWorker(() -> other.uploadChangedEntries(Arrays.asList(other.newEntry("bread", 0, "1"))));
        // A null value with tea's current version makes tea a pending deletion for the second run.
        list.getJSONObject("items").put("tea", item("tea", null, item(list, "tea").getLong("sync_version")));
        writeList(list);
        runSample();
        JSONObject again = readList();
        assertEquals("1", item(again, "bread").getString("value"));
        // Milk keeps its version because nothing changed it between the runs.
        assertEquals(milk, item(again, "milk").getLong("sync_version"));
        assertFalse(again.getJSONObject("items").has("tea"));
        assertTrue(byKey(onWorker(() -> other.downloadChangedEntries())).get("tea").isDeleted());
    }

    @Test
    public void staleVersionIsAConflictAndDirectoryTracksChangedAndDeletedMaps() throws Exception {
        // The upload size setting is set to 1 before any upload; the stale upload below has two
        // entries, and its success and its conflict must still come back in one UploadedChanges.
        setSetting("com.amazon.device.sync.MAX_UPLOAD_SIZE", "1");
        onWorker(() -> {
            SyncableCloudMap map = new SyncableCloud(app, NS).createMap("List");
            Entry saved = map.uploadChangedEntries(Arrays.asList(map.newEntry("milk", 0, "1l")))
                    .getUploaded().iterator().next();
            // This makes saved's version stale: the cloud now holds 2l with a newer version.
            map.uploadChangedEntries(Arrays.asList(map.newEntry("milk", saved.getVersion(), "2l")));

            // Milk still carries the old version, so it conflicts; tea is new with version 0, so
            // it is uploaded.
            SyncableCloudMap.UploadedChanges stale = map.uploadChangedEntries(
                    Arrays.asList(map.newEntry("milk", saved.getVersion(), "3l"), map.newEntry("tea", 0, "x")));
            assertEquals("tea", stale.getUploaded().iterator().next().getKey());
            assertEquals(1, stale.getUploaded().size());
            // The conflict holds both sides: 3l from the local entry and 2l from the cloud.
            Conflict<Entry> conflict = stale.getConflicts().iterator().next();
            assertEquals("3l", conflict.getLocal().getText());
            assertEquals("2l", conflict.getCloud().getText());
            assertFalse(conflict.isCloudDeleted());

            // A fresh SyncableCloud sees every dataset in the namespace as updated on its first
            // directory download.
            SyncableCloud watcher = new SyncableCloud(app, NS);
            assertEquals(Arrays.asList("List"), list(watcher.downloadChangedDatasets().getUpdated()));
            // A SyncableCloud built from the watcher's token resumes after what the watcher
            // already saw, so it finds nothing new.
            SyncableCloud restored = new SyncableCloud(app, NS, watcher.getToken());
            assertTrue(restored.downloadChangedDatasets().getUpdated().isEmpty());
            // This map is opened before the deletion, so it can only learn of it from the service.
            SyncableCloudMap other = new SyncableCloud(app, NS).openMap(map.getToken());

            assertTrue(map.deleteMap());
            // After the deletion the restored directory lists List only as deleted, not as
            // updated.
            SyncableCloud.ChangedDatasets changed = restored.downloadChangedDatasets();
            assertEquals(Arrays.asList("List"), list(changed.getDeleted()));
            assertTrue(changed.getUpdated().isEmpty());
            // The deleted map refuses both downloads and uploads with SyncableDeletedException.
            expectDeleted(() -> map.downloadChangedEntries());
            expectDeleted(() -> map.uploadChangedEntries(Arrays.asList(map.newEntry("a", 0, "b"))));
            // a map opened elsewhere learns of the deletion from the service
            expectDeleted(() -> other.downloadChangedEntries());
            assertTrue(other.isDeleted());
            assertFalse(other.deleteMap());
            return null;
        });
    }

    @Test
    public void attachmentIsUploadedAndDownloadedBack() throws Exception {
        byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
        onWorker(() -> {
            SyncableCloudMap map = new SyncableCloud(app, NS).createMap("List");
            // The entry takes a file and a MIME type besides its text.
            Entry up = map.uploadChangedEntries(Arrays.asList(
                    map.newEntry("photo", 0, "caption", file("photo", bytes), "image/png")))
                    .getUploaded().iterator().next();
            assertTrue(up.hasAttachment());

            Entry down = new SyncableCloud(app, NS).openMap(map.getToken())
                    .downloadChangedEntries().iterator().next();
            assertEquals("caption", down.getText());
            assertEquals("image/png", down.getAttachmentType());
            assertEquals(bytes.length, down.getAttachmentLength());
            // Uploader and downloader must hold the same attachment info, because
            // downloadAttachment locates the object from it.
            assertEquals(up.getAttachmentInfo(), down.getAttachmentInfo());
            // The destination starts empty and must hold the uploaded bytes afterwards.
            File dest = file("copy", new byte[0]);
            assertTrue(map.downloadAttachment(down.getAttachmentInfo(), dest));
            assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
            return null;
        });
    }

    @Test
    public void attachmentsAreUploadedInChunksAndAMissingObjectIsDeleted() throws Exception {
        // With at most two attachments per create, the three attachments below cannot all go in
        // one create.
        setSetting("com.amazon.device.sync.MAX_ATTACHMENTS_PER_CREATE", "2");
        onWorker(() -> {
            SyncableCloudMap map = new SyncableCloud(app, NS).createMap("List");
            Collection<Entry> up = map.uploadChangedEntries(Arrays.asList(
                    map.newEntry("a", 0, "", file("a", new byte[] {1}), "x/a"),
                    map.newEntry("b", 0, "", file("b", new byte[] {2, 2}), "x/b"),
                    map.newEntry("c", 0, "", file("c", new byte[] {3, 3, 3}), "x/c"))).getUploaded();
            assertEquals(3, up.size());
            for (Entry entry : up) {
                File dest = file("copy-" + entry.getKey(), new byte[0]);
                assertTrue(map.downloadAttachment(entry.getAttachmentInfo(), dest));
                byte[] got = Files.readAllBytes(dest.toPath());
                assertEquals(entry.getAttachmentLength(), got.length);
                assertEquals("x/" + entry.getKey(), entry.getAttachmentType());
                // Each file holds its own length as every byte, so the first byte equals the
                // length: a is {1} and c is {3, 3, 3}.
                assertEquals(got.length, got[0]);
            }

            // Deletes every object in each bucket folder, skipping names that start with a dot.
            for (File bucket : new File(System.getProperty("wsync.storage.dir")).listFiles()) {
                if (!bucket.getName().startsWith(".")) {
                    for (File object : bucket.listFiles()) {
                        assertTrue(object.delete());
                    }
                }
            }
            Entry gone = up.iterator().next();
            // Downloading an attachment whose object is gone throws SyncableDeletedException.
            expectDeleted(() -> map.downloadAttachment(gone.getAttachmentInfo(), file("gone", new byte[0])));
            return null;
        });
    }

    @Test
    public void entryWithAnAttachmentDiffersFromTheTextOnlyEntryBothWays() throws Exception {
        // Only createMap needs the worker; newEntry runs on the test thread here.
        SyncableCloudMap map = onWorker(() -> new SyncableCloud(app, NS).createMap("List"));
        Entry text = map.newEntry("photo", 1, "caption");
        Entry withFile = map.newEntry("photo", 1, "caption", file("photo", new byte[] {1}), "image/png");
        // Equality is checked both ways, because an entry with an attachment and one without must
        // differ whichever side calls equals.
        assertFalse(text.equals(withFile));
        assertFalse(withFile.equals(text));
    }

    @Test
    public void serverErrorOfAnAttachmentUploadIsThrown() throws Exception {
        // The pool is handed to the TransferManager and shut down in the finally block.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        AttachmentRPC rpc = onWorker(() -> new AttachmentRPC(app));
        // Reflection replaces the RPC's transfer manager factory with one whose S3 client answers
        // every put and get with a 503 service error.
        Field factory = AttachmentRPC.class.getDeclaredField("mTransferManagerFactory");
        factory.setAccessible(true);
        factory.set(rpc, (TransferManagerFactory) credentials -> new TransferManager(new AmazonS3() {
            @Override
            public void putObject(PutObjectRequest request) {
                throw new AmazonServiceException("unavailable", 503);
            }

            @Override
            public ObjectMetadata getObject(String bucketName, String key, File dest) {
                throw new AmazonServiceException("unavailable", 503);
            }
        }, executor));
        try {
            onWorker(() -> rpc.uploadAttachments(Collections.singletonMap("photo",
                    new LocalAttachment(file("photo", new byte[] {1}), "image/png"))));
            fail("no failure");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        } finally {
            executor.shutdownNow();
        }
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Files are written into the temporary root, so reusing a name overwrites the earlier
        // file.
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * If two entries share a key, the later one replaces the earlier.
     */
    private static Map<String, Entry> byKey(Collection<Entry> entries) {
        Map<String, Entry> result = new HashMap<String, Entry>();
        for (Entry entry : entries) {
            result.put(entry.getKey(), entry);
        }
        return result;
    }

    private static List<String> list(Collection<String> names) {
        return new ArrayList<String>(names);
    }

    /**
     * Passes only when the call throws SyncableDeletedException, and that exception must carry a
     * non-empty message.
     */
    private static void expectDeleted(Call call) throws Exception {
        try {
            call.call();
            fail("no SyncableDeletedException");
        } catch (SyncableDeletedException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }

    private interface Call {
        Object call() throws Exception;
    }

    /**
     * Runs the sample's whole flow once on the worker; the tests see its effect only through
     * shopping.list and the service.
     */
    private void runSample() throws Exception {
        onWorker(() -> {
            new Sample().getDatasetWithName(app);
            return null;
        });
    }

    /**
     * A null value is stored as JSONObject.NULL, and every item is marked modified so the sample
     * treats it as a pending change.
     */
    private static JSONObject item(String key, String value, long version) throws Exception {
        return new JSONObject().put("key", key).put("value", value == null ? JSONObject.NULL : value)
                .put("sync_version", version).put("modified", true);
    }

    private void writeList(JSONObject list) throws Exception {
        Files.write(app.getFileStreamPath("shopping.list").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject readList() throws Exception {
        return new JSONObject(
                new String(Files.readAllBytes(app.getFileStreamPath("shopping.list").toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject item(JSONObject list, String key) throws Exception {
        return list.getJSONObject("items").getJSONObject(key);
    }
}
