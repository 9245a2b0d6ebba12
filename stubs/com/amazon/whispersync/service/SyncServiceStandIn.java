// Stand-in for the sync web service: an in-memory HTTP server on 127.0.0.1 answering the calls of com.amazon.device.sync.rpc.
package com.amazon.whispersync.service;

import com.amazon.whispersync.Acknowledgment;
import com.amazon.whispersync.BackwardCompatibleGetDirectoryLinks;
import com.amazon.whispersync.BackwardCompatibleGetRecordsLinks;
import com.amazon.whispersync.BlobUpload;
import com.amazon.whispersync.Conflict;
import com.amazon.whispersync.CreateBlobsRequest;
import com.amazon.whispersync.CreateBlobsResponse;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.CreateDatasetRequest;
import com.amazon.whispersync.CreateDatasetResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.DeleteDatasetResponse;
import com.amazon.whispersync.GetBlobResponse;
import com.amazon.whispersync.GetDirectoryResponse;
import com.amazon.whispersync.GetRecordsResponse;
import com.amazon.whispersync.PaginationLinks;
import com.amazon.whispersync.PostDirectorySubscriptionRequest;
import com.amazon.whispersync.PostDirectorySubscriptionResponse;
import com.amazon.whispersync.PostUpdatesLinks;
import com.amazon.whispersync.PostUpdatesRequest;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.S3Location;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sync service in one process: datasets, versioned records, tombstones, conflicts, pages
 * and blob locations, kept in memory for one owner (an account id and "my" are the same owner).
 * Every change takes the next value of one global version counter; a listing link with {@code ?after=N}
 * answers only what changed after version N. Requests are handled one at a time on the server's thread.
 */
public final class SyncServiceStandIn {

    private static final int DEFAULT_PAGE_SIZE = 50;
    private static final String ROOT = "/whispersync/v2/data/";
    private static final String BUCKET = "whispersync-blobs";
    private static final Pattern AFTER = Pattern.compile("(?:^|&)after=(\\d+)");

    private final ObjectMapper mMapper = new ObjectMapper();
    private final HttpServer mServer;
    private final String mBaseUri;
    private final int mPageSize;

    private long mVersion;
    private final Map<String, StoredDataset> mByName = new HashMap<String, StoredDataset>();
    private final Map<String, StoredDataset> mById = new HashMap<String, StoredDataset>();
    private final Map<String, S3Location> mBlobs = new HashMap<String, S3Location>();

    private SyncServiceStandIn(final int pageSize) throws IOException {
        mPageSize = pageSize;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mBaseUri = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Starts a service on a free port with the default page size.
     */
    public static SyncServiceStandIn start() throws IOException {
        return start(DEFAULT_PAGE_SIZE);
    }

    /**
     * Starts a service on a free port whose directory and records listings hold at most pageSize items a page.
     */
    public static SyncServiceStandIn start(final int pageSize) throws IOException {
        final SyncServiceStandIn service = new SyncServiceStandIn(pageSize);
        service.mServer.start();
        return service;
    }

    /**
     * @return the base URI to put in the setting com.amazon.device.sync.SYNC_BASE_URI, ending with a slash.
     */
    public String getBaseUri() {
        return mBaseUri;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            // the token, as OAuth ("Authorization: Bearer ...") or the device authenticator sends it
            if (exchange.getRequestHeaders().getFirst("Authorization") == null
                    && exchange.getRequestHeaders().getFirst("x-adp-token") == null) {
                throw new HttpError(401, "No token");
            }
            reply(exchange, 200, mMapper.writeValueAsString(route(exchange)));
        } catch (final HttpError e) {
            reply(exchange, e.mStatus, e.getMessage());
        } catch (final JsonProcessingException e) {
            reply(exchange, 400, e.toString());
        } catch (final RuntimeException e) {
            reply(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private Object route(final HttpExchange exchange) throws IOException {
        final URI uri = exchange.getRequestURI();
        if (!uri.getPath().startsWith(ROOT)) {
            throw new HttpError(404, "Unknown path " + uri.getPath());
        }
        // parts[0] is the owner: an account id or "my", both the same owner here
        final String[] parts = uri.getPath().substring(ROOT.length()).split("/");
        final String owner = parts[0];
        final String id = parts.length > 2 ? parts[2] : null;
        if (id != null) {
            parts[2] = "*";
        }
        final String shape = String.join("/", parts).substring(owner.length());
        final String ownerUri = mBaseUri + ROOT.substring(1) + owner + "/";
        final String called = mBaseUri + uri.getRawPath().substring(1)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        final long after = after(uri.getRawQuery());

        switch (exchange.getRequestMethod() + " " + shape) {
            case "GET /datasets":
                return getDirectory(ownerUri, after);
            case "POST /datasets":
                return createDataset(owner, ownerUri, called, read(exchange, CreateDatasetRequest.class));
            case "DELETE /datasets/*":
                return deleteDataset(live(id));
            case "GET /datasets/*/records":
                return getRecords(live(id), after);
            case "POST /datasets/*/records":
                return postUpdates(live(id), called, ownerUri + "datasets", read(exchange, PostUpdatesRequest.class));
            case "POST /subscriptions":
                // nothing is pushed here, so the subscription is only read
                read(exchange, PostDirectorySubscriptionRequest.class);
                return new PostDirectorySubscriptionResponse();
            case "POST /blobs":
                return createBlobs(ownerUri, read(exchange, CreateBlobsRequest.class).getNumberOfBlobs());
            case "GET /blobs/*":
                return getBlob(id);
            default:
                throw new HttpError(400, "No call " + exchange.getRequestMethod() + " " + uri);
        }
    }

    private GetDirectoryResponse getDirectory(final String ownerUri, final long after) {
        final List<StoredDataset> changed = new ArrayList<StoredDataset>();
        for (final StoredDataset stored : mByName.values()) {
            if (stored.mVersion > after) {
                changed.add(stored);
            }
        }
        final BackwardCompatibleGetDirectoryLinks links = new BackwardCompatibleGetDirectoryLinks();
        links.setSubscriptions(ownerUri + "subscriptions");
        final List<Dataset> datasets = new ArrayList<Dataset>();
        for (final StoredDataset stored : page(changed, stored -> stored.mVersion, ownerUri + "datasets", links)) {
            datasets.add(stored.mDataset);
        }
        final GetDirectoryResponse response = new GetDirectoryResponse();
        response.setDatasets(datasets);
        response.setLinks(links);
        return response;
    }

    private CreateDatasetResponse createDataset(final String owner, final String ownerUri, final String called,
            final CreateDatasetRequest request) {
        final String name = request.getNamespace() + "/" + request.getName();
        StoredDataset stored = mByName.get(name);
        if (stored == null) {
            stored = new StoredDataset();
            stored.mDataset.setName(request.getName());
            stored.mDataset.setNamespace(request.getNamespace());
            stored.mDataset.setOwner(owner);
            mByName.put(name, stored);
        }
        if (stored.mDataset.getIdentifier() == null || stored.mDataset.isIsDeleted()) {
            // new, or made again after a deletion: a new identity with no records
            mById.remove(stored.mDataset.getIdentifier());
            final String id = UUID.randomUUID().toString();
            final String self = ownerUri + "datasets/" + id;
            final DatasetLinks links = new DatasetLinks();
            links.setSelf(self);
            links.setRecords(self + "/records");
            links.setUpdates(self + "/records");
            links.setSubscriptions(self + "/subscriptions");
            stored.mDataset.setIdentifier(id);
            stored.mDataset.setLinks(links);
            stored.mDataset.setIsDeleted(false);
            stored.mRecords.clear();
            stored.mVersion = ++mVersion;
            mById.put(id, stored);
        }

        final CreateDatasetLinks links = new CreateDatasetLinks();
        links.setDirectory(called);
        final CreateDatasetResponse response = new CreateDatasetResponse();
        response.setDataset(stored.mDataset);
        response.setLinks(links);
        response.setSubscription(request.getSubscription());
        return response;
    }

    private DeleteDatasetResponse deleteDataset(final StoredDataset stored) {
        stored.mDataset.setIsDeleted(true);
        stored.mRecords.clear();
        stored.mVersion = ++mVersion;
        final DeleteDatasetResponse response = new DeleteDatasetResponse();
        response.setDataset(stored.mDataset);
        return response;
    }

    private GetRecordsResponse getRecords(final StoredDataset stored, final long after) {
        final List<Record> changed = new ArrayList<Record>();
        for (final Record record : stored.mRecords.values()) {
            if (record.getServerSyncCount() > after) {
                changed.add(record);
            }
        }
        final BackwardCompatibleGetRecordsLinks links = new BackwardCompatibleGetRecordsLinks();
        links.setDataset(stored.mDataset.getLinks().getSelf());
        final Map<String, Record> records = new LinkedHashMap<String, Record>();
        for (final Record record : page(changed, Record::getServerSyncCount, stored.mDataset.getLinks().getRecords(), links)) {
            records.put(record.getKey(), record);
        }
        final GetRecordsResponse response = new GetRecordsResponse();
        response.setRecords(records);
        response.setLinks(links);
        return response;
    }

    /**
     * Saves each update that rests on the stored version of its key (0 or null for a new key) with a new
     * version; any other is a conflict. The links returned are the ones the client called with, so its next
     * listings still bring what other clients wrote meanwhile.
     */
    private PostUpdatesResponse postUpdates(final StoredDataset stored, final String called, final String directory,
            final PostUpdatesRequest request) {
        final List<Acknowledgment> saved = new ArrayList<Acknowledgment>();
        final Map<String, Conflict> conflicts = new HashMap<String, Conflict>();
        for (final Map.Entry<String, Record> entry : request.getUpdates().entrySet()) {
            final Record update = entry.getValue();
            final Record cloud = stored.mRecords.get(entry.getKey());
            final long base = update.getServerSyncCount() == null ? 0 : update.getServerSyncCount();
            if (base == (cloud == null ? 0 : cloud.getServerSyncCount())) {
                update.setKey(entry.getKey());
                update.setServerSyncCount(++mVersion);
                stored.mRecords.put(entry.getKey(), update);
                stored.mVersion = mVersion;
                final Acknowledgment acknowledgment = new Acknowledgment();
                acknowledgment.setKey(entry.getKey());
                acknowledgment.setServerSyncCount(mVersion);
                saved.add(acknowledgment);
            } else {
                final Conflict conflict = new Conflict();
                conflict.setLocal(update);
                conflict.setCloud(cloud == null ? tombstone(entry.getKey()) : cloud);
                conflicts.put(entry.getKey(), conflict);
            }
        }
        final PostUpdatesLinks links = new PostUpdatesLinks();
        final String requestDirectory = request.getLinks().getDirectory();
        links.setDirectory(requestDirectory == null ? directory : requestDirectory);
        links.setRecords(called);
        links.setDataset(stored.mDataset.getLinks().getSelf());
        final PostUpdatesResponse response = new PostUpdatesResponse();
        response.setSaved(saved);
        response.setResolved(new ArrayList<Record>());
        response.setConflicts(conflicts);
        response.setLinks(links);
        return response;
    }

    private CreateBlobsResponse createBlobs(final String ownerUri, final int count) {
        final String accessKeyId = UUID.randomUUID().toString();
        final String secretAccessKey = UUID.randomUUID().toString();
        final String sessionToken = UUID.randomUUID().toString();
        final List<BlobUpload> blobs = new ArrayList<BlobUpload>();
        for (int i = 0; i < count; i++) {
            final String id = UUID.randomUUID().toString();
            final S3Location location = new S3Location();
            location.setBucket(BUCKET);
            location.setKey(id);
            location.setAccessKeyId(accessKeyId);
            location.setSecretAccessKey(secretAccessKey);
            location.setSessionToken(sessionToken);
            mBlobs.put(id, location);
            final BlobUpload blob = new BlobUpload();
            blob.setS3Location(location);
            blob.setUrl(ownerUri + "blobs/" + id);
            blob.setIdentifier(id);
            blobs.add(blob);
        }
        final CreateBlobsResponse response = new CreateBlobsResponse();
        response.setBlobs(blobs);
        return response;
    }

    private GetBlobResponse getBlob(final String id) {
        final S3Location location = mBlobs.get(id);
        if (location == null) {
            throw new HttpError(404, "No blob " + id);
        }
        final GetBlobResponse response = new GetBlobResponse();
        response.setS3Location(location);
        return response;
    }

    /**
     * Sorts the changed items by version and returns the first page of them; sets the links' next (to the
     * rest) while more follow, else its future (to the changes after the current version).
     */
    private <T> List<T> page(final List<T> changed, final ToLongFunction<T> version, final String listing,
            final PaginationLinks links) {
        changed.sort(Comparator.comparingLong(version));
        if (changed.size() > mPageSize) {
            final List<T> page = changed.subList(0, mPageSize);
            links.setNext(listing + "?after=" + version.applyAsLong(page.get(mPageSize - 1)));
            return page;
        }
        links.setFuture(listing + "?after=" + mVersion);
        return changed;
    }

    /**
     * @return the dataset with this identifier, unless it is unknown or deleted (404).
     */
    private StoredDataset live(final String id) {
        final StoredDataset stored = mById.get(id);
        if (stored == null || stored.mDataset.isIsDeleted()) {
            throw new HttpError(404, "No dataset " + id);
        }
        return stored;
    }

    private static Record tombstone(final String key) {
        final Record record = new Record();
        record.setKey(key);
        record.setServerSyncCount(0L);
        record.setIsDeleted(true);
        return record;
    }

    private static long after(final String query) {
        final Matcher matcher = AFTER.matcher(query == null ? "" : query);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }

    private <T> T read(final HttpExchange exchange, final Class<T> type) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            return mMapper.readValue(body, type);
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class StoredDataset {
        private final Dataset mDataset = new Dataset();
        private final Map<String, Record> mRecords = new HashMap<String, Record>();
        private long mVersion;
    }

    private static final class HttpError extends RuntimeException {
        private final int mStatus;

        HttpError(final int status, final String message) {
            super(message);
            mStatus = status;
        }
    }
}
