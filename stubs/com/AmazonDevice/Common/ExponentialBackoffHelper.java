// Stand-in for the device common library's backoff helper: intervals that start at a minimum and double up to a maximum.
package com.AmazonDevice.Common;

/**
 * Each call to {@link #nextRetryInterval()} counts one retry attempt and returns the wait before it:
 * min, 2 * min, 4 * min ... never more than max.
 */
public class ExponentialBackoffHelper {

    private final int mMinIntervalMs;

    private final int mMaxIntervalMs;

    private int mAttempts;

    private long mNextIntervalMs;

    public ExponentialBackoffHelper(int minIntervalMs, int maxIntervalMs) {
        mMinIntervalMs = minIntervalMs;
        mMaxIntervalMs = maxIntervalMs;
        mNextIntervalMs = minIntervalMs;
    }

    public synchronized long nextRetryInterval() {
        long interval = Math.max(mMinIntervalMs, Math.min(mNextIntervalMs, mMaxIntervalMs));
        mNextIntervalMs = interval * 2;
        mAttempts++;
        return interval;
    }

    public synchronized int numberOfRetryAttempts() {
        return mAttempts;
    }
}
