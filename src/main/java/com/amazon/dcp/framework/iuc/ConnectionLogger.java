/*
 * Tracks a single HTTP connection through a fixed sequence of phases, from setup and handshake
 * through upload, wait, download and completion, and stamps a nanosecond time from the injected
 * system wrapper the first time each phase is reached. Callers invoke the log methods in that
 * order, and each one runs a state transition that warns about an out-of-order call but still
 * moves on. When the connection completes, the stamps become phase durations: one info line is
 * written and, if the parameters name a metric, a state metric is reported. The statistics are
 * then replaced, so the same logger can track the next connection. Failures are counted
 * separately, and every log line is wrapped in thread-local tags that are pushed and popped in
 * mirrored order.
 */
package com.amazon.dcp.framework.iuc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Logs the progress of connections and records their timings as metrics.
 * Create through {@link Factory}.
 */
final public class ConnectionLogger {

    /**
     * Starts at 1 and goes up by one after each logged attempt; completion does not reset it, so
     * it counts attempts over the logger's whole lifetime.
     */
    private int mAttemptCount;
    /**
     * A timestamp of 0 here means "not yet recorded", which is what the first-stamp-wins checks
     * rely on; logConnectionComplete swaps in a fresh instance once it has reported.
     */
    private ConnectionStatistics mStatistics;

    /**
     * These injected fields stay null until Factory.create calls injectMembers, so the logger is
     * only usable through the factory.
     */
    @Inject private DCPLog mLog;
    @Inject private MetricsCollector mCollector;
    @Inject private SystemWrapper mSystem;

    private final ConnectionParameters mParameters;

    /** Thread-local log tag pushed for authenticated connections. */
    private static final String AUTHENTICATED_TAG = "Auth";

    private static final String METRIC_DOMAIN = "DCP";
    private static final String METRIC_COMPONENT = "Webservice";

    /**
     * The constants follow the required call order; performStateTransition accepts either the
     * expected previous state or the target state itself.
     */
    private enum ConnectionState {
        SettingUp,
        Handshaking,
        Uploading,
        WaitingForResponse,
        Downloading,
        DownloadComplete,
        Complete;
    }

    private static final class ConnectionStatistics {
        public long connectionStartNanos;
        public long connectionMadeNanos;
        public long uploadCompleteNanos;
        public long responseReceivedNanos;
        public long downloadCompleteNanos;
        public long connectionCompleteNanos;

        public long uploadedBytes;
        public long downloadedBytes;

        public int responseCode;
        public String responseMessage;

        public ConnectionState connectionState;

        /**
         * When set, the phase time is printed as "n/a" and left out of the metric, but the byte
         * count is still reported.
         */
        public boolean mLogUploadTimingDisabled;
        public boolean mLogDownloadTimingDisabled;

        public ConnectionStatistics() {
            connectionState = ConnectionState.SettingUp;
        }

        public long getTotalTimeMillis() {
            // Each getter subtracts two adjacent stamps and truncates to whole milliseconds, e.g.
            // 1_000_000_000 to 1_250_999_999 ns gives 250 ms.
            long retval = TimeUnit.MILLISECONDS.convert(connectionCompleteNanos - connectionStartNanos, TimeUnit.NANOSECONDS);
            assert retval >= 0;
            return retval;
        }

        public long getHandshakeTimeMillis() {
            long retval = TimeUnit.MILLISECONDS.convert(connectionMadeNanos - connectionStartNanos, TimeUnit.NANOSECONDS);
            assert retval >= 0;
            return retval;
        }

        public long getUploadTimeMillis() {
            // Upload is measured from connection made, not from start, so handshake, upload,
            // latency and download chain end to end, and total also covers the gap up to
            // completion.
            long retval = TimeUnit.MILLISECONDS.convert(uploadCompleteNanos - connectionMadeNanos, TimeUnit.NANOSECONDS);
            assert retval >= 0;
            return retval;
        }

        public long getLatencyMillis() {
            long retval = TimeUnit.MILLISECONDS.convert(responseReceivedNanos - uploadCompleteNanos, TimeUnit.NANOSECONDS);
            assert retval >= 0;
            return retval;
        }

        public long getDownloadTimeMillis() {
            long retval = TimeUnit.MILLISECONDS.convert(downloadCompleteNanos - responseReceivedNanos, TimeUnit.NANOSECONDS);
            assert retval >= 0;
            return retval;
        }
    }

    /**
     * Lets the injector supply the logger's collaborators while the caller supplies the
     * per-connection parameters.
     */
    public static final class Factory {
        @Inject private ContextScopedRoboInjector mInjector;

        // private so only injector can instantiate
        @Inject private Factory() {}

        public ConnectionLogger create(ConnectionParameters aParameters) {
            final ConnectionLogger retval = new ConnectionLogger(aParameters);
            // Without this call the @Inject fields stay null and the first log call would throw
            // NullPointerException.
            mInjector.injectMembers(retval);
            return retval;
        }
    }

    // private so only factory can instantiate
    private ConnectionLogger(ConnectionParameters aParameters) {
        mAttemptCount = 1;
        mStatistics = new ConnectionStatistics();
        mParameters = aParameters;
    }

    public void logConnectionAttempt(String aMethod) {
        // Can run again on retries: Handshaking to Handshaking passes without a warning.
        performStateTransition(ConnectionState.SettingUp, ConnectionState.Handshaking);

        pushTags();
        try {
            final URL originalUrl = mParameters.getOriginalUrl();
            final URL actualUrl = mParameters.getUrl();
            final String actualUrlString = actualUrl.toString();
            final String originalUrlString = originalUrl.toString();

            // Stays empty when the parameters report the same URL string twice, so the log line
            // only mentions a rewrite when one happened.
            String originalUrlParenthesis = "";
            if (!originalUrlString.equals(actualUrlString)) {
                originalUrlParenthesis = String.format("(rewritten from %s)", originalUrlString);
            }

            mLog.i("%s %s %s (attempt %d)", aMethod, actualUrlString, originalUrlParenthesis,
                            mAttemptCount);
            mAttemptCount += 1;
        }
        catch (MalformedURLException e) {
            // Wrapped unchecked because the method declares no exceptions; the finally block still
            // pops the tags.
            throw new RuntimeException(e);
        }
        finally {
            popTags();
        }

        // Only the first attempt sets the start time, so handshake time includes every retry.
        if (mStatistics.connectionStartNanos == 0) {
            mStatistics.connectionStartNanos = mSystem.nanoTime();
        }
    }

    public void logConnectionMade() {
        performStateTransition(ConnectionState.Handshaking, ConnectionState.Uploading);

        if (mStatistics.connectionMadeNanos == 0) {
            mStatistics.connectionMadeNanos = mSystem.nanoTime();
        }
    }

    /**
     * Adds to the running total on each call; the assertion requires that the upload has not yet
     * been stamped complete.
     */
    public void logBytesUploaded(long anUploadedBytesCount) {
        assert mStatistics.uploadCompleteNanos == 0;
        mStatistics.uploadedBytes += anUploadedBytesCount;
    }

    /**
     * Completes the upload phase in the same call, so the caller must not also call
     * logUploadComplete.
     */
    public void logUploadTimingDisabled() {
        mStatistics.mLogUploadTimingDisabled = true;
        logUploadComplete();
    }

    public void logUploadComplete() {
        performStateTransition(ConnectionState.Uploading, ConnectionState.WaitingForResponse);

        if (mStatistics.uploadCompleteNanos == 0) {
            mStatistics.uploadCompleteNanos = mSystem.nanoTime();
        }
    }

    public void logResponseReceived(int aResponseCode, String aResponseMessage) {
        performStateTransition(ConnectionState.WaitingForResponse, ConnectionState.Downloading);

        // The first response wins: a later call keeps the earlier time, code and message.
        if (mStatistics.responseReceivedNanos == 0) {
            mStatistics.responseReceivedNanos = mSystem.nanoTime();
            mStatistics.responseCode = aResponseCode;
            mStatistics.responseMessage = aResponseMessage;
        }
    }

    public void logBytesDownloaded(long aDownloadedBytesCount) {
        assert mStatistics.downloadCompleteNanos == 0;
        mStatistics.downloadedBytes += aDownloadedBytesCount;
    }

    public void logDownloadTimingDisabled() {
        mStatistics.mLogDownloadTimingDisabled = true;
        logDownloadComplete();
    }

    public void logDownloadComplete() {
        performStateTransition(ConnectionState.Downloading, ConnectionState.DownloadComplete);

        if (mStatistics.downloadCompleteNanos == 0) {
            mStatistics.downloadCompleteNanos = mSystem.nanoTime();
        }
    }

    /**
     * Leaves the state and statistics untouched and only counts the failure, e.g. {success: 0,
     * SocketTimeoutException: 1}; a null metric name skips the metric.
     */
    public void logConnectionFailed(IOException aFailureReason) {
        String exceptionType = aFailureReason.getClass().getSimpleName();
        mLog.i("%s occurred: %s", exceptionType, aFailureReason.getMessage());

        String metricName = mParameters.getMetricName();
        if (metricName != null) {
            MetricIdentifier identifier = new MetricIdentifier(MetricIdentifier.Level.INFO,
                            METRIC_DOMAIN, METRIC_COMPONENT, metricName);
            Map<String, Integer> values = new HashMap<String, Integer>();
            values.put("success", 0);
            values.put(exceptionType, 1);
            mCollector.incrementMetricCounter(identifier, values);
        }
    }

    public void logConnectionComplete() {
        performStateTransition(ConnectionState.DownloadComplete, ConnectionState.Complete);
        // Skips a second report if this statistics object already carries a completion stamp.
        if (mStatistics.connectionCompleteNanos != 0) {
            return;
        }
        pushTags();
        try {
            mStatistics.connectionCompleteNanos = mSystem.nanoTime();
            // Every duration is derived after the completion stamp, because the total depends on
            // it.
            final long totalTime = mStatistics.getTotalTimeMillis();
            final long handshakeTime = mStatistics.getHandshakeTimeMillis();
            final long uploadTime = mStatistics.getUploadTimeMillis();
            final long latency = mStatistics.getLatencyMillis();
            final long downloadTime = mStatistics.getDownloadTimeMillis();
            mLog.i("Received response code %d %s. Total time = %d ms. Handshake = %d ms. "
                            + "Upload = %s ms (%d bytes). Latency = %d ms. Download = %s ms (%d bytes).",
                            mStatistics.responseCode, mStatistics.responseMessage, totalTime,
                            handshakeTime,
                            mStatistics.mLogUploadTimingDisabled ? "n/a"
                                            : Long.toString(uploadTime),
                            mStatistics.uploadedBytes, latency,
                            mStatistics.mLogDownloadTimingDisabled ? "n/a"
                                            : Long.toString(downloadTime),
                            mStatistics.downloadedBytes);

            final String metricName = mParameters.getMetricName();
            if (metricName != null) {
                final MetricIdentifier identifier = new MetricIdentifier(
                                MetricIdentifier.Level.INFO, METRIC_DOMAIN, METRIC_COMPONENT,
                                metricName);
                final Map<String, String> additionalStringInfo = new HashMap<String, String>();

                additionalStringInfo.put("response_code", Integer.toString(mStatistics.responseCode));
                // A 2xx code records 1, anything else 0, e.g. 204 gives 1 and 304 gives 0.
                additionalStringInfo.put("success", Integer.toString(successFromResponseCode(mStatistics.responseCode)));
                additionalStringInfo.put("total_time", Long.toString(totalTime));
                additionalStringInfo.put("handshake_time", Long.toString(handshakeTime));

                // Disabled timings are left out of the map here, whereas the log line prints "n/a"
                // for them.
                if (!mStatistics.mLogUploadTimingDisabled) {
                    additionalStringInfo.put("upload_time", Long.toString(uploadTime));
                }
                additionalStringInfo.put("upload_size", Long.toString(mStatistics.uploadedBytes));
                additionalStringInfo.put("latency", Long.toString(latency));

                if (!mStatistics.mLogDownloadTimingDisabled) {
                    additionalStringInfo.put("download_time", Long.toString(downloadTime));
                }
                additionalStringInfo.put("download_size", Long.toString(mStatistics.downloadedBytes));

                mCollector.incrementStateMetricCounter(identifier, additionalStringInfo);
            }

            // Reset inside the try, so it only happens if logging and metric reporting did not
            // throw; the next connection then starts in SettingUp with zeroed stamps.
            mStatistics = new ConnectionStatistics();
        }
        finally {
            popTags();
        }
    }

    private int successFromResponseCode(int aResponseCode) {
        return (aResponseCode >= 200) && (aResponseCode < 300) ? 1 : 0;
    }

    /**
     * Pushes the identifier before the auth tag; popTags removes them in reverse, treating the
     * tags as a stack. It relies on both flags keeping their values between push and pop.
     */
    private void pushTags() {
        if (mParameters.isWithIdentification()) {
            mLog.pushThreadLocalTag(mParameters.getIdentifier());
        }
        if (mParameters.ismWithAuthentication()) {
            mLog.pushThreadLocalTag(AUTHENTICATED_TAG);
        }
    }

    private void popTags() {
        if (mParameters.ismWithAuthentication()) {
            mLog.popThreadLocalTag(AUTHENTICATED_TAG);
        }
        if (mParameters.isWithIdentification()) {
            mLog.popThreadLocalTag(mParameters.getIdentifier());
        }
    }

    /**
     * The assertion only fires when assertions are enabled; otherwise a mismatch is logged as a
     * tagged warning and the state is still set, so later calls keep working.
     */
    private void performStateTransition(ConnectionState from, ConnectionState to) {
        assert mStatistics.connectionState == from || mStatistics.connectionState == to;
        if (mStatistics.connectionState != from && mStatistics.connectionState != to) {
            pushTags();
            try {
                mLog.w("Unexpected state transition %s -> %s", mStatistics.connectionState.toString(), to.toString());
            }
            finally {
                popTags();
            }
        }
        mStatistics.connectionState = to;
    }
}
