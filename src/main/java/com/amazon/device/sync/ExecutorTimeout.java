/*
 * Turns sync failures into a wait before the next operation runs. Each error callback records a
 * Reason and sets mDesiredStartTimeMs, usually to now plus the next interval from the nested
 * ExponentialBackoff. getWaitTime reports how far that start time still lies ahead. canRetry is
 * the RetryPolicy entry point: it maps a Throwable to one of those callbacks and then asks the
 * backoff whether the attempt limit for that kind of failure has been reached. A success, or a
 * network change after a network error, clears all of this state through reset.
 */
package com.amazon.device.sync;

import com.AmazonDevice.Common.ExponentialBackoffHelper;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.AuthenticationFailedException;
import com.amazon.device.sync.failures.ThrottlingException;
import com.amazon.device.sync.gear.RetryPolicy;
import com.amazon.device.sync.rpc.RPCException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Tracks various error conditions and determine the interval to wait before executing the next
 * operation.
 */
public final class ExecutorTimeout implements RetryPolicy {
    // Marks a start time that is already in the past (no wait)
    private final static long PAST = -1;

    // Used to express a wait time that will never happen (used to disable schedule actions)
    private final static long INFINITE_TIMEOUT = Long.MAX_VALUE;

    /**
     * Unlike ExponentialBackoff.Reason, this has a None state, and onNetworkUnavailable can set
     * NetworkError here without advancing the backoff.
     */
    public enum Reason {
        None,           // Not paused
        NetworkError,   // Network is unavailable
        ServerError,    // Can not connect to the server
        Throttling,     // Throttled
    }

    private final SystemWrapper mSystemWrapper;

    // Tracks retry intervals for consecutive failures
    private final ExponentialBackoff mExponentialBackoff = new ExponentialBackoff();

    // Desired start time in ms, if already expired or not applicable (i.e. it was never set) -
    // PAST
    // value will be used.
    private long mDesiredStartTimeMs = PAST;

    // Last error condition
    private Reason mReason = Reason.None;

    /**
     * Creates new ExecutorTimeout instance in running (not paused) state.
     */
    public ExecutorTimeout(SystemWrapper systemWrapper) {
        mSystemWrapper = systemWrapper;
        reset();
    }

    public synchronized void onNetworkError() {
        mReason = Reason.NetworkError;

        // The interval comes from the backoff helper for network errors, which is rebuilt only
        // when the failure kind changes, so consecutive network errors continue one helper's
        // sequence.
        mDesiredStartTimeMs =
                calculateStartTimeFromTimeout(mExponentialBackoff
                        .nextRetryIntervalMs(ExponentialBackoff.Reason.NetworkError));
    }

    public synchronized void onServerError() {
        mReason = Reason.ServerError;

        mDesiredStartTimeMs =
                calculateStartTimeFromTimeout(mExponentialBackoff
                        .nextRetryIntervalMs(ExponentialBackoff.Reason.ServerError));
    }

    public synchronized void onThrottlingException(long timeout) {
        mReason = Reason.Throttling;

        // The wait is the server-supplied timeout, not the backoff interval.
        mDesiredStartTimeMs = calculateStartTimeFromTimeout(timeout);

        // The backoff is still advanced and its interval discarded, so throttling counts toward
        // the server attempt limit and isRetriable can eventually return false.
        mExponentialBackoff.nextRetryIntervalMs(ExponentialBackoff.Reason.Throttling);
    }

    public synchronized boolean isRetriable() {
        return mExponentialBackoff.isRetriable();
    }

    /**
     * Only the reason is recorded and the start time stays as it was; because mReason is no longer
     * None, onOperationsAvailable stops overriding it until onNetworkChanged resets.
     */
    public synchronized void onNetworkUnavailable() {
        mReason = Reason.NetworkError;
    }

    public synchronized void onNetworkChanged() {
        // Only network pauses are cleared; a server or throttling pause keeps its start time and
        // attempt count across network changes.
        if (mReason == Reason.NetworkError) {
            reset();
        }
    }

    public synchronized void onOperationsAvailable(int number) {
        // Skipped while any error reason is set, so a queue update cannot cancel a backoff wait.
        if (mReason == Reason.None) {
            // The only time we would be waiting till the future when we have nothing to do - when
            // we are empty
            mDesiredStartTimeMs = number == 0 ? calculateStartTimeFromTimeout(INFINITE_TIMEOUT) : PAST;
        }
    }

    public synchronized void onOperationSucceeded() {
        reset();
    }

    @Override
    public synchronized long getWaitTime() {
        // Example: with a start time of 11,000 ms and a clock at 4,000 ms this is 7,000. Once the
        // clock passes 11,000, or with PAST, the negative difference is clamped to 0.
        long timeToStart = mDesiredStartTimeMs - mSystemWrapper.currentTimeMillis();

        if (timeToStart <= 0) {
            timeToStart = 0;
        }

        return timeToStart;
    }

    @Override
    public boolean canRetry(Throwable t) {
        // A Throwable of any other type falls through with no state change and is reported as not
        // retriable.
        boolean retriable = false;

        if (t instanceof IOException) {
            onNetworkError();
            retriable = isRetriable();
        } else if (t instanceof ThrottlingException) {
            onThrottlingException(((ThrottlingException) t).getRetryAfterTime());
            retriable = isRetriable();
        } else if (t instanceof AccessDeniedException || t instanceof AuthenticationFailedException) {
            // Access and authentication failures still push back the start time like a server
            // error, but this policy never retries them.
            onServerError();
        } else if (t instanceof RPCException) {
            onServerError();
            retriable = isRetriable();
        }

        return retriable;
    }

    /**
     * Also called from the constructor, so the backoff starts with no helper and isRetriable
     * returns true.
     */
    private synchronized void reset() {
        mReason = Reason.None;

        // Invalidate the desired start time
        mDesiredStartTimeMs = PAST;
        mExponentialBackoff.reset();
    }

    private synchronized long calculateStartTimeFromTimeout(long timeout) {
        // INFINITE_TIMEOUT is passed through unchanged because adding the current time to
        // Long.MAX_VALUE would overflow to a negative start time, and getWaitTime would then
        // return 0. Example: a clock at 1,000 and a timeout of 10,000 give 11,000.
        return timeout != INFINITE_TIMEOUT ? mSystemWrapper.currentTimeMillis() + timeout
                : INFINITE_TIMEOUT;
    }

    /**
     * Tracks interval to retry in case of failed connections
     */
    private static class ExponentialBackoff {
        private static final int EXP_BACKOFF_NETWORK_MAX_ATTEMPTS_DEFAULT = 3;
        private static final int EXP_BACKOFF_SERVER_MAX_ATTEMPTS_DEFAULT = 3;

        /**
         * Defaults in milliseconds: 10 s is 10,000 and 100 s is 100,000. The named settings below
         * are given these as their defaults.
         */
        private static final int EXP_BACKOFF_NETWORK_MIN_DEFAULT = (int) TimeUnit.MILLISECONDS
                .convert(10, TimeUnit.SECONDS);
        private static final int EXP_BACKOFF_NETWORK_MAX_DEFAULT = (int) TimeUnit.MILLISECONDS
                .convert(100, TimeUnit.SECONDS);
        private static final SettingInteger EXP_BACKOFF_NETWORK_MIN = new SettingInteger(
                SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.EXP_BACKOFF_NETWORK_MIN",
                EXP_BACKOFF_NETWORK_MIN_DEFAULT);
        private static final SettingInteger EXP_BACKOFF_NETWORK_MAX = new SettingInteger(
                SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.EXP_BACKOFF_NETWORK_MAX",
                EXP_BACKOFF_NETWORK_MAX_DEFAULT);
        private static final SettingInteger EXP_BACKOFF_NETWORK_MAX_ATTEMPTS = new SettingInteger(
                SettingsNamespace.DeviceGlobal,
                "com.amazon.device.sync.EXP_BACKOFF_NETWORK_MAX_ATTEMPTS",
                EXP_BACKOFF_NETWORK_MAX_ATTEMPTS_DEFAULT);

        private static final int EXP_BACKOFF_SERVER_MIN_DEFAULT = (int) TimeUnit.MILLISECONDS
                .convert(10, TimeUnit.SECONDS);
        private static final int EXP_BACKOFF_SERVER_MAX_DEFAULT = (int) TimeUnit.MILLISECONDS
                .convert(100, TimeUnit.SECONDS);

        private static final SettingInteger EXP_BACKOFF_SERVER_MIN = new SettingInteger(
                SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.EXP_BACKOFF_SERVER_MIN",
                EXP_BACKOFF_SERVER_MIN_DEFAULT);
        private static final SettingInteger EXP_BACKOFF_SERVER_MAX = new SettingInteger(
                SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.EXP_BACKOFF_SERVER_MAX",
                EXP_BACKOFF_SERVER_MAX_DEFAULT);
        private static final SettingInteger EXP_BACKOFF_SERVER_MAX_ATTEMPTS = new SettingInteger(
                SettingsNamespace.DeviceGlobal,
                "com.amazon.device.sync.EXP_BACKOFF_SERVER_MAX_ATTEMPTS",
                EXP_BACKOFF_SERVER_MAX_ATTEMPTS_DEFAULT);

        public enum Reason {
            /**
             * Each limit is fetched with getValue once, when the enum is initialised, while
             * createHelper calls getValue for the interval bounds each time it builds a helper.
             */
            NetworkError(EXP_BACKOFF_NETWORK_MAX_ATTEMPTS.getValue()),
            ServerError(EXP_BACKOFF_SERVER_MAX_ATTEMPTS.getValue()),
            /**
             * Throttling shares the server attempt limit and, in createHelper, the server interval
             * bounds.
             */
            Throttling(EXP_BACKOFF_SERVER_MAX_ATTEMPTS.getValue());

            private final int mMaxAttempts;

            Reason(int maxAttempts) {
                mMaxAttempts = maxAttempts;
            }
        }

        // Last error condition
        private Reason mReason = null;
        private ExponentialBackoffHelper mHelper = null;

        public void reset() {
            mReason = null;
            mHelper = null;
        }

        public long nextRetryIntervalMs(Reason reason) {
            // A new helper is built only when the reason differs from the previous call, so
            // switching from network to server errors starts a fresh interval sequence and attempt
            // count.
            if (reason != mReason) {
                mReason = reason;
                mHelper = createHelper(mReason);
            }

            // Returns 0 when no helper exists.
            return mHelper == null ? 0 : mHelper.nextRetryInterval();
        }

        public boolean isRetriable() {
            // With no helper, nothing has failed since the last reset, so a retry is allowed;
            // otherwise retries stop once the helper's attempt count reaches the reason's limit, 3
            // by default.
            return mHelper == null || mReason == null ||
                    mHelper.numberOfRetryAttempts() < mReason.mMaxAttempts;
        }

        private ExponentialBackoffHelper createHelper(Reason reason) {
            ExponentialBackoffHelper helper;

            switch (reason) {
                case NetworkError:
                    helper = new ExponentialBackoffHelper(EXP_BACKOFF_NETWORK_MIN.getValue(),
                                                          EXP_BACKOFF_NETWORK_MAX.getValue());
                    break;
                case ServerError:
                    helper = new ExponentialBackoffHelper(EXP_BACKOFF_SERVER_MIN.getValue(),
                                                          EXP_BACKOFF_SERVER_MAX.getValue());
                    break;    
                case Throttling:
                    helper = new ExponentialBackoffHelper(EXP_BACKOFF_SERVER_MIN.getValue(),
                                                          EXP_BACKOFF_SERVER_MAX.getValue());
                    break;
                default:
                    // Reached only by a constant added to Reason without its own case here.
                    throw new RuntimeException(reason + " is not yet implemented");
            }

            return helper;
        }
    }
}
