package com.amazon.dcp.framework;

import android.content.ComponentName;
import android.content.Intent;
import android.os.ConditionVariable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A wrapper to {@link Service} to convert a started <code>Service</code> to be used via
 * {@link StartedService#startSelfAndWait(Intent)}. Abstracts the synchronization needed so that
 * a caller can block until an <code>Intent</code> has been passed to its
 * {@link ServiceWrapper#onStartCommand(Intent, int, int)} method.
 */
public abstract class StartedService extends ServiceWrapper.Impl {
    
    /**
     * For {@link Intent}s that are passed to {@link StartedService#startSelfAndWait(Intent)} this
     * will contain an identifier to link the <code>Intent</code> to its <code>ConditionVariable</code>
     * in {@link #mIntentStarted}.
     */
    private static final String EXTRA_INTENT_COUNTER = "StartedService_intentCounter";

    /**
     * Associates an <code>Intent</code> and its identity with a
     * <code>ConditionVariable</code> to allow
     * {@link StartedService#startSelfAndWait(Intent)} block
     * until it is handled by {@link #onStartCommand(Intent, int, int)}.
     */
    private final Map<Integer, ConditionVariable> mIntentStarted =
                            new ConcurrentHashMap<Integer, ConditionVariable>();

    /**
     * Provides a unique value to associate an <code>Intent</code> with a <code>ConditionVariable</code>
     * from {@link #startSelfAndWait(Intent)}.
     */
    private final AtomicInteger mIntentCounter = new AtomicInteger(0);
    
    /**
     * The real class in the hierarchy.
     */
    private Class<?> mClass;
    
    /**
     * Constructor.
     * @param clazz The real class the started <code>Intent</code> is addressed to,
     * or null to use the runtime class of this instance.
     */
    public StartedService(Class<?> clazz) {
        super();
        if (clazz == null) {
            mClass = this.getClass();
        } else {
            mClass = clazz;
        }
    }
    
    /**
     * Constructor.
     */
    public StartedService() {
        this(null);
    }
    
    /**
     * A wrapper to {@link Service#onStartCommand(Intent, int, int)}.
     * Decorates {@link #protectedOnStartCommand(Intent, int, int)}
     * to unblock any {@link #startSelfAndWait(Intent)} waiting on an Intent.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            int intentId = intent.getIntExtra(EXTRA_INTENT_COUNTER, 0);
            if (intentId > 0) {
                ConditionVariable startedCondition = mIntentStarted.remove(intentId);
                if (startedCondition != null) {
                    startedCondition.open();
                }
                intent.removeExtra(EXTRA_INTENT_COUNTER);
            }
        }
        return protectedOnStartCommand(intent, flags, startId);
    }
    
    /**
     * Similar to {@link #onStartCommand(Intent, int, int)} but allows the caller
     * to block until the <code>Intent</code> has been passed to
     * {@link #onStartCommand(Intent, int, int)}.
     * @param intent The <code>Intent</code> passed to
     * {@link #onStartCommand(Intent, int, int)}.
     */
    protected void startSelfAndWait(Intent intent) {
        intent.setComponent(new ComponentName(this, mClass));
        int intentId = mIntentCounter.incrementAndGet();
        intent.putExtra(EXTRA_INTENT_COUNTER, intentId);
        ConditionVariable started = new ConditionVariable(false);
        mIntentStarted.put(intentId, started);
        startService(intent);
        started.block();
    }
    
    /**
     * Similar to {@link #onStartCommand(Intent, int, int)}.
     * Wrapper method needed to allow
     * {@link #onStartCommand(Intent, int, int)} to control the blocking of
     * {@link #startSelfAndWait(Intent)}.
     * @param intent The <code>Intent</code>.
     * @param flags The flags.
     * @param startId The start identifier.
     * @return Result from {@link #onStartCommand(Intent, int, int)}.
     */
    protected abstract int protectedOnStartCommand(Intent intent, int flags, int startId);

}
