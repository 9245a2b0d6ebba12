/*
 * Tests the text dump of SyncDumpService. fill writes maps a and b in namespace ns and c in
 * namespace other. dump calls the service with the given arguments and returns its text with line
 * ends normalised, and awaitReport repeats a call without arguments until the report no longer
 * says it is fetching. Options choose which datasets are shown and whether records and values are
 * printed; bad arguments print the usage.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class SyncDumpServiceTest extends SyncTestSupport {

    private SyncDumpService mService;

    @Before
    public void createService() {
        // Built through Robolectric's lifecycle so that dump can be called on it directly.
        mService = Robolectric.buildService(SyncDumpService.class).create().get();
    }

    @Test
    public void dumpPrintsTheDatasetsWithKeysAndValues() throws Exception {
        fill();
        dump("--records", "--values", "ns");
        String out = awaitReport();
        assertTrue(out, out.contains("---> Name: a") && out.contains("------> k1 : v1"));
        assertTrue(out, out.contains("---> Name: b") && out.contains("------> k2 : v2"));
        // c is in namespace other, so a dump of ns leaves it out.
        assertFalse(out, out.contains("Name: c"));
    }

    @Test
    public void optionsChooseDatasetsRecordsAndValues() throws Exception {
        fill();
        dump("--records", "ns", "b");
        String out = awaitReport();
        // With --records but no --values, a key line ends right after the key.
        assertTrue(out, out.contains("---> Name: b") && out.contains("------> k2\n"));
        assertFalse(out, out.contains("Name: a") || out.contains("v2"));
        dump("ns");
        out = awaitReport();
        assertTrue(out, out.contains("---> Name: a") && out.contains("---> Name: b"));
        // Without --records no keys are printed.
        assertFalse(out, out.contains("k1"));
    }

    @Test
    public void badArgumentsPrintTheUsage() {
        // With no arguments and no report pending, only the usage is printed.
        assertTrue(dump().contains("Usage:"));
        String out = dump("--bogus", "ns");
        assertTrue(out, out.contains("Unknown option") && out.contains("Usage:"));
        out = dump("--records");
        assertTrue(out, out.contains("No namespace is provided") && out.contains("Usage:"));
    }

    private void fill() throws Exception {
        onWorker(() -> {
            SyncableDataStore store = SyncableDataStore.getInstance(app, "ns");
            put(store, "a", "k1", "v1");
            put(store, "b", "k2", "v2");
            put(SyncableDataStore.getInstance(app, "other"), "c", "k3", "v3");
            return null;
        });
    }

    private static void put(SyncableDataStore store, String name, String key, String value) throws Exception {
        SyncableStringMap map = store.openOrCreateStringMap(name);
        map.put(key, value);
        map.flush();
    }

    private String dump(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        mService.dump(new FileDescriptor(), writer, args);
        writer.flush();
        // PrintWriter ends lines with the system separator, so they are normalised for the checks
        // on \n.
        return out.toString().replace("\r\n", "\n");
    }

    /** The dump is prepared on a thread of its own: asks for it until it is ready. */
    private String awaitReport() throws InterruptedException {
        // Up to 200 tries 50 ms apart, which is about ten seconds.
        for (int i = 0; i < 200; i++) {
            String out = dump();
            if (!out.contains("Fetching data from the server.")) {
                return out;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("dump never completed");
    }
}
