package com.amazon.dcp.framework;

import android.os.Looper;

/**
 * Helpers about the thread the code runs on.
 */
public final class ThreadHelpers {

    private ThreadHelpers() {
    }

    /**
     * @return true if the calling thread is the main (UI) thread of the process.
     */
    public static boolean isRunningOnMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        return mainLooper != null && mainLooper.getThread() == Thread.currentThread();
    }
}
