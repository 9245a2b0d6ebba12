package com.amazon.dcp.framework;

import android.content.Context;
import android.os.PowerManager;
import android.os.WorkSource;

import com.google.inject.Inject;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.util.concurrent.TimeUnit;

/**
 * This class just constructed to wrap the PowerManager and PowerManager.WakeLock classes
 * for testability.
 */
public class PowerManagerWrapper {
    @Inject
    private ContextScopedRoboInjector mInjector;

    PowerManager mInner;

    public PowerManagerWrapper() {
        mInner = null;
    }

    public PowerManagerWrapper(Context context) {
        mInner = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }

    @Inject
    public PowerManagerWrapper(PowerManager inner) {
        mInner = inner;
    }

    public WakeLockWrapper newWakeLock(int levelAndFlags, String tag) {
        WakeLockWrapper wrapper = new WakeLockWrapper(mInner.newWakeLock(levelAndFlags, tag));
        if (mInjector != null) {
            mInjector.injectMembers(wrapper);
        }
        return wrapper;
    }

    public void userActivity(long when, boolean noChangeLights) {
        mInner.userActivity(when, noChangeLights);
    }

    public void goToSleep(final long time) {
        mInner.goToSleep(time);
    }

    public boolean isScreenOn() {
        return mInner.isScreenOn();
    }

    public void reboot(String reason) {
        mInner.reboot(reason);
    }

    public static class WakeLockWrapper {

        @Inject
        private ContextScopedRoboInjector mInjector;

        private static final String TAG = "WakelockDebugService";

        private final PowerManager.WakeLock mInner;

        protected WakeLockWrapper() {
            this(null);
        }

        private WakeLockWrapper(android.os.PowerManager.WakeLock inner) {
            mInner = inner;
        }

        public void setReferenceCounted(boolean value) {
            mInner.setReferenceCounted(value);
        }

        public void acquire() {
            mInner.acquire();
        }

        public void acquire(long timeout) {
            mInner.acquire(timeout);
        }

        public void release() {
            mInner.release();
        }

        public boolean isHeld() {
            return mInner.isHeld();
        }

        public void setWorkSource(WorkSource ws) {
            mInner.setWorkSource(ws);
        }

        /**
         * Cause the in the wake lock to sleep for the given duration.
         *
         * @param duration the duration to sleep for
         * @param unit the unit for the duration; used to convert into milliseconds
         * @throws InterruptedException if this thread is interrupted
         */
        public void sleep(final long duration,
                          final TimeUnit unit) throws InterruptedException {
            createWakeUpCall().sleep(duration, unit);
        }

        /**
         * Cause the in the wake lock to sleep for the given duration, but also schedule
         * an alarm that will wake up the thread running this code.
         *
         * @param duration the duration to sleep for
         * @param unit the unit for the duration; used to convert into milliseconds
         * @throws InterruptedException if this thread is interrupted
         */
        public void sleepWithGuaranteedWakeUp(final long duration,
                                              final TimeUnit unit) throws InterruptedException {
            createWakeUpCall().wakeUpIn(duration, unit);
        }

        private WakeUpCall createWakeUpCall() {
            if (mInjector == null) {
                throw new UnsupportedOperationException("This function is not " +
                        "available if PowerManagerWrapper was not injected");
            } else {
                WakeUpCall product = new WakeUpCall(this);
                mInjector.injectMembers(product);
                return product;
            }
        }


        @Override
        public String toString() {
            return mInner.toString();
        }
    }
}
