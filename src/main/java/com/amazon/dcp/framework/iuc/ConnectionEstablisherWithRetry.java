package com.amazon.dcp.framework.iuc;

import com.AmazonDevice.Common.ExponentialBackoffHelper;
import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import org.apache.commons.io.IOUtils;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Establishes connection retrying on the same thread if the request error is retryable.
 * 
 * The returned connection can be used only once and must be fully disconnected after that.
 * 
 * Hint: {@link ConnectionWrapper} can be used to wrap the result.
 * 
 */
final class ConnectionEstablisherWithRetry extends ChainedConnectionEstablisher {
    private static final String TAG = ConnectionEstablisherWithRetry.class.getName();

    private static final int HTTP_REQUEST_TIMEOUT = 408; // HTTP error code
    private static final int HTTP_REQUEST_CONFLICT = 409; // HTTP error code
    private static final int HTTP_SERVER_ERROR = 500; // The first code which is considered
                                                      // reatry-able

    private static final int FIRST_RETRY_INTERVAL_MS = 500;
    private static final int MAX_RETRY_INTERVAL_MS =
            (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    private static final int JITTER_PERCENT = 30; /* 30% */

    private static final int DO_NOT_RETRY = -1;

    private static final long NEVER_RETRY = Long.MAX_VALUE;

    private static final SecureRandom RANDOM = new SecureRandom();

    @Inject
    private DCPLog mLog;

    private final ExponentialBackoffHelper mBackoffHelper = new ExponentialBackoffHelper(
            FIRST_RETRY_INTERVAL_MS, MAX_RETRY_INTERVAL_MS);

    private final static long WAIT_PRECISSION_NS =
            TimeUnit.NANOSECONDS.convert(30, TimeUnit.MILLISECONDS);

    private int mLeftRetries = 0;

    private URLConnection mConnection;
    private ConnectionFactory mFactory;
    private byte[] mBody = null;

    private long mConnectionTimeoutNs;
    private long mStartingTimeNs;
    private final ConnectionLogger mLogger;

    /**
     * Instances of this are produced by the factory in this class.
     */
    private ConnectionEstablisherWithRetry(int maxRetries, ConnectionLogger logger) {
        mLeftRetries = maxRetries;
        mLogger = logger;
    }

    @Override
    protected URLConnection doEstablish(ConnectionFactory factory) {
        mFactory = factory;
        mConnection = super.doEstablish(mFactory);
        return new ConnectionWithBufferedOutput(mConnection, new BodyReceiver() {
            @Override
            public URLConnection onBodyAvailable(byte[] body) {
                return doEstablishConnectionWithBody(body);
            }
        });
    }

    private URLConnection doEstablishConnectionWithBody(byte[] body) {
        mBody = body;
        mStartingTimeNs = System.nanoTime();
        mConnectionTimeoutNs =
                TimeUnit.NANOSECONDS.convert(mConnection.getConnectTimeout(),
                        TimeUnit.MILLISECONDS);
        long delay = 0;
        URLConnection retval;
        try {
            delay = establishConnectionWithTimeout(mConnectionTimeoutNs, true);
            while (delay != DO_NOT_RETRY) {
                delay = waitAndEstablishConnection(delay);
            }
            retval = mConnection;
        } catch (IOException e) {
            disconnectConnection();
            retval = FailedConnection.create(mConnection, e, mLogger);
        }
        return retval;
    }

    private long waitAndEstablishConnection(long delayNs) throws IOException {
        long retval;
        long now = System.nanoTime();
        long elapsedSinceStartNs = now - mStartingTimeNs;

        if (mLeftRetries != 0 && (delayNs + elapsedSinceStartNs) <= mConnectionTimeoutNs) {
            if (delayNs > 0) {
                mLog.i("Connection attempt will be performed in %d sec",
                        TimeUnit.SECONDS.convert(delayNs, TimeUnit.NANOSECONDS));
                sleep(delayNs);
            }
            long connectionTimeoutNs = mConnectionTimeoutNs - elapsedSinceStartNs - delayNs;
            mLeftRetries--;
            retval = establishConnectionWithTimeout(connectionTimeoutNs, false);
        } else {
            retval = DO_NOT_RETRY;
        }

        return retval;
    }

    /**
     * Tries to establish connection in the given timeout. Returs non negative value if that
     * attempt failed but request should be retried. Basically it presents in nanoseconds how
     * long we should wait before next try. When the value is 0 - next try should be done
     * immediately. When returned value is negative - no retry should be done.
     * 
     * @throws IOException when request failed and there is no reason to retry.
     */
    private long establishConnectionWithTimeout(final long timeoutNs, final boolean sameConnection)
            throws IOException {
        long retval = DO_NOT_RETRY;
        if (!sameConnection) {
            disconnectConnectionIfExists();

            mConnection = super.doEstablish(new ConnectionFactory() {
                @Override
                public URL getTargetURL() {
                    return mFactory.getTargetURL();
                }

                @Override
                public URLConnection createConnection() {
                    return mFactory.createConnection();
                }

                @Override
                public void populateConnectionParameters(URLConnection connection) {
                    mFactory.populateConnectionParameters(connection);
                    int timeoutMs =
                            (int) TimeUnit.MILLISECONDS.convert(timeoutNs, TimeUnit.NANOSECONDS);
                    connection.setConnectTimeout(timeoutMs);
                }
            });
        }

        if (mBody != null && mBody.length > 0) {
            OutputStream out = null;
            try {
                out = mConnection.getOutputStream();
                out.write(mBody);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }

        /* Force sending the request and check response code */
        if (mConnection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) mConnection;
            int respCode = http.getResponseCode();
            if (shouldRetry(respCode)) {
                retval = getRetryTime(mConnection);
            }
        }
        return retval;
    }

    private void disconnectConnectionIfExists() {
        if (mConnection != null) {
            disconnectConnection();
        }
    }

    private void disconnectConnection() {
        /* close all streams */
        if (mConnection.getDoInput()) {
            /* we not expose this stream to the user so we have to close it ourselves */
            try {
                IOUtils.closeQuietly(mConnection.getInputStream());
            } catch (IOException e) {
                /* ignored */
            }
        }
        if (mConnection.getDoOutput()) {
            /* we not expose this stream to the user so we have to close it ourselves */
            try {
                IOUtils.closeQuietly(mConnection.getOutputStream());
            } catch (IOException e) {
                /* ignored */
            }
        }
        if (mConnection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) mConnection;
            /* we not expose this stream to the user so we have to close it ourselves */
            IOUtils.closeQuietly(http.getErrorStream());

            /* Its last stage of connection so disconnect it! */
            http.disconnect();
        }
    }

    private boolean shouldRetry(int code) {
        boolean retval = false;
        switch (code) {
            case HTTP_REQUEST_TIMEOUT:
            case HTTP_REQUEST_CONFLICT:
                retval = true;
                break;
            default:
                retval = code >= HTTP_SERVER_ERROR;
        }
        return retval;
    }

    /**
     * Sleeps using {@link System#nanoTime()} method to determine time interval for which sleep
     * should be done. Because of the low precisions of {@link Thread#sleep(long, int)} method
     * combined with ns based clock this method can return a bit before the delay elapse.
     */
    private void sleep(long delayNs) throws IOException {
        long start = System.nanoTime();
        try {
            long deadline = start + delayNs;
            long now = System.nanoTime();
            while (deadline > (now + WAIT_PRECISSION_NS)) {
                Thread.sleep(TimeUnit.MILLISECONDS.convert(deadline - now, TimeUnit.NANOSECONDS));
                now = System.nanoTime();
            }

        } catch (InterruptedException e) {
            mLog.w("Connection thread was interrupted. No connection attempt will be performed.");
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * Extracts retry time in nanoseconds and adds random fudge.
     */
    private long getRetryTime(URLConnection conn) {
        long ret = headerToNanoseconds(conn.getHeaderField("Retry-After"));
        long callAfter = headerToNanoseconds(conn.getHeaderField("X-ADP-Call-After"));
        ret = Math.max(callAfter, ret);
        if (ret == NEVER_RETRY) {
            ret = DO_NOT_RETRY;
        } else if (ret != DO_NOT_RETRY) {
            ret = addRandomPositiveFudge(ret, JITTER_PERCENT);
        } else {
            ret = TimeUnit.NANOSECONDS.convert(mBackoffHelper.nextRetryInterval(),
                    TimeUnit.MILLISECONDS);
        }
        return ret;
    }

    /**
     * Adds some random positive value to given value (up to jitterPercent value based on
     * delay value).
     * 
     * @param value Time to jitter (in some arbitrary time unit)
     * @param jitterPercent Percent of value to be used as jittering limit (typically somewhere in
     *            30%)
     * @return Returns value plus the random positive value in (value, value + value *
     *         jitterPercent). When jitterPercent is 0 or negative returns just value.
     */
    public long addRandomPositiveFudge(long value, int jitterPercent) {
        long delta = ((long) jitterPercent * value) / 100L;
        if (delta > 0) {
            value += (long) (RANDOM.nextDouble() * delta);
        }
        return value;
    }

    /**
     * Convert HTTP date/time or seconds to nanoseconds.
     * 
     * @param dateOrRetry String date or seconds
     * 
     * @return the number of nanoseconds when the time value is # of seconds or a date/time to
     *         delta-seconds from now, {@link ConnectionEstablisherWithRetry#NEVER_RETRY} for
     *         "never", or {@link ConnectionEstablisherWithRetry#DO_NOT_RETRY} (-1) otherwise.
     * 
     */
    private long headerToNanoseconds(String dateOrRetry) {
        long delta = DO_NOT_RETRY;

        if (dateOrRetry != null && !dateOrRetry.isEmpty()) {
            if (dateOrRetry.equalsIgnoreCase("never")) {
                // Just abort trying. If some error handler wants to try one more time
                // after some overly large interval they can do that.
                delta = NEVER_RETRY;
            } else if (dateOrRetry.matches("\\d+")) {
                // ?? What if this is a seconds that should be interpreted as crazy large date
                // value? ?? We go with the interpretation is using seconds.
                delta = TimeUnit.NANOSECONDS.convert(Long.valueOf(dateOrRetry), TimeUnit.SECONDS);
            } else {
                try {
                    final long dateDeltaMsec = DateUtils.parseDate(dateOrRetry).getTime();
                    final long now = new Date().getTime();
                    delta = TimeUnit.NANOSECONDS.convert(dateDeltaMsec - now, TimeUnit.MILLISECONDS);
                    if (delta < 0) {
                        mLog.w("Looks like the device and server clocks are not synchronized.");
                    }
                } catch (DateParseException e) {
                    final String msg = String.format("Cannot parse HTTP-date value '%s'.",
                            dateOrRetry);
                    mLog.w(msg);
                }
                if (delta < 0) {
                    delta = DO_NOT_RETRY;
                }
            }
        }
        return delta;
    }

    /**
     * Factory for establisher providers.
     */
    public static final class Factory {
        @Inject
        private ContextScopedRoboInjector mInjector;

        @Inject
        private Factory() {
            // private constructor - for guice only - use guice to instantiate this factory
        }

        public ConnectionEstablisherWithRetry create(int maxRetries, ConnectionLogger logger) {
            ConnectionEstablisherWithRetry retval = new ConnectionEstablisherWithRetry(
                    maxRetries, logger);
            mInjector.injectMembers(retval);
            return retval;
        }
    }
}
