/*
 * Checks how the dataset directory call and the public download react to HTTP status codes,
 * redirects and Retry-After. A local HttpServer replaces the base-URI setting after
 * SyncTestSupport has started the library. Its handler records each request's method, URI and
 * Authorization header in mCalls and answers with the next queued reply. Each test queues replies
 * with reply or expect and then checks the thrown exception type or the calls that were made.
 */
package com.amazon.device.sync.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.device.sync.SyncTestSupport;
import com.amazon.device.sync.SyncableDataStore;
import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.AuthenticationFailedException;
import com.amazon.device.sync.failures.ThrottlingException;
import com.amazon.device.sync.gear.Constants;
import com.amazon.whispersync.ResourceNotAvailableException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A tiny server answers the directory call with the status codes queued, then with an empty directory.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRPCStatusTest extends SyncTestSupport {

    /**
     * The body of every 200 reply: no datasets, plus a future link.
     */
    private static final String EMPTY_DIRECTORY = "{\"datasets\":[],\"links\":{\"future\":\"/whispersync/v2/data/my/datasets?after=0\"}}";

    /**
     * Each queued array is a status code followed by header name and value pairs; the server
     * thread polls it while the test thread adds, hence the concurrent collections.
     */
    private final Queue<String[]> mReplies = new ConcurrentLinkedQueue<>();
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    private HttpServer mServer;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the base-URI
        // setting.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
        setSetting("com.amazon.device.sync.SYNC_BASE_URI", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        // Small backoff bounds keep the server-error retries in the download test short.
        setSetting("com.amazon.device.sync.EXP_BACKOFF_SERVER_MIN", "10");
        setSetting("com.amazon.device.sync.EXP_BACKOFF_SERVER_MAX", "40");
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void refusedCodesThrowWhatSyncRpcGives() throws Exception {
        expect(ResourceNotAvailableException.class, "404");
        // A 400 carrying Retry-After is throttling, and 7 seconds becomes a retry time of 7000; a
        // plain 400 is an IllegalArgumentException.
        assertEquals(7000, expect(ThrottlingException.class, "400", "Retry-After", "7").getRetryAfterTime());
        expect(IllegalArgumentException.class, "400");
        expect(IllegalArgumentException.class, "409");
        expect(AuthenticationFailedException.class, "401");
        expect(AccessDeniedException.class, "403");
        assertEquals(503, expect(RPCException.class, "503").getHttpStatus());
    }

    @Test
    public void temporaryRedirectIsFollowedToItsLocationAtMostFiveTimes() throws Exception {
        // One redirect is followed to its Location with the same bearer token, as the two recorded
        // calls show.
        reply("307", "Location", "/elsewhere/datasets");
        assertTrue(fetchDirectory().isEmpty());
        assertEquals(List.of("GET /whispersync/v2/data/amzn1.account.LOCAL/datasets?quiet=true Bearer token.amzn1.account.LOCAL;whispersync:sync",
                "GET /elsewhere/datasets Bearer token.amzn1.account.LOCAL;whispersync:sync"), mCalls);

        // Six redirects in a row go past the limit of five, and the call fails with
        // IllegalArgumentException.
        for (int i = 0; i < 6; i++) {
            reply("307", "Location", "/elsewhere/datasets");
        }
        expect(IllegalArgumentException.class);
    }

    @Test
    public void synchronizerRetriesServerErrorsAndThrottlingButNotRefusals() throws Exception {
        for (int i = 0; i < 10; i++) {
            reply("500");
        }
        assertFalse(download());
        // The download gave up while some of the ten 500 replies were still queued, which shows
        // that it retried but stopped early.
        assertTrue("retried " + mCalls, mCalls.size() > 1 && !mReplies.isEmpty());

        mReplies.clear();
        // A throttling reply with a zero wait is retried once, and the second call gets the empty
        // directory: two calls in all.
        reply("400", "Retry-After", "0");
        assertTrue(download());
        assertEquals(2, mCalls.size());

        // A 401 or a 404 makes the download false; a 403 instead fails the future, and it is never
        // retried, so only one call is recorded.
        reply("401");
        assertFalse(download());
        reply("404");
        assertFalse(download());
        reply("403");
        try {
            download();
            fail("no AccessDeniedException");
        } catch (ExecutionException e) {
            // the worker's failure holds the future's failure
            assertEquals(AccessDeniedException.class, e.getCause().getCause().getClass());
        }
        assertEquals(1, mCalls.size());
    }

    private void reply(String... codeAndHeaders) {
        mReplies.add(codeAndHeaders);
    }

    /**
     * With no codes given, the replies already queued are used, as in the redirect test.
     */
    private <T extends Exception> T expect(Class<T> type, String... codeAndHeaders) throws Exception {
        if (codeAndHeaders.length > 0) {
            reply(codeAndHeaders);
        }
        try {
            fetchDirectory();
            throw new AssertionError("no " + type.getSimpleName());
        } catch (ExecutionException e) {
            assertEquals(type, e.getCause().getClass());
            return type.cast(e.getCause());
        }
    }

    /**
     * Clears the recorded calls and fetches the first page of the namespace's directory on the
     * worker.
     */
    private List<?> fetchDirectory() throws Exception {
        mCalls.clear();
        return onWorker(() -> new DatasetListRPC(app, "ns").getDatasets(null, Constants.CLIENT_INITIATED).next());
    }

    /** Downloads through the public API; the calls it made are in mCalls. */
    private boolean download() throws Exception {
        mCalls.clear();
        // Goes through the public data store, so the Synchronizer's retry rules apply; the future
        // is awaited for up to 30 seconds.
        return onWorker(() -> SyncableDataStore.getInstance(app, "ns").download().get(30, TimeUnit.SECONDS));
    }

    private void answer(HttpExchange exchange) throws IOException {
        mCalls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Authorization"));
        // An empty queue means a 200 with the empty directory.
        String[] reply = mReplies.poll();
        if (reply == null) {
            reply = new String[] {"200"};
        }
        // Header pairs start at index 1 of the reply array.
        for (int i = 1; i < reply.length; i += 2) {
            exchange.getResponseHeaders().set(reply[i], reply[i + 1]);
        }
        // Any non-200 reply has the body "refused".
        byte[] body = (reply[0].equals("200") ? EMPTY_DIRECTORY : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
