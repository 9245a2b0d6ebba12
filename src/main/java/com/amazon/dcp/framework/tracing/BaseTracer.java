package com.amazon.dcp.framework.tracing;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.StopWatch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs calls of a component and records, for each, the time it took, how it ended and the thread
 * it ran on, under the trace it was given. A tracer accepts only the traces it was made with.
 */
public abstract class BaseTracer {

    private static final String COMPLETED = "completed";
    private static final String FAILED = "failed";

    /**
     * A traced call that throws no checked exception.
     */
    public interface NotThrowingCallable<T> {
        T call();
    }

    /**
     * A traced call that may throw <code>E</code>.
     */
    public interface ThrowingCallable<T, E extends Exception> {
        T call() throws E;
    }

    private final TracerFactory mFactory;
    private final DCPLog mLog;
    private final Set<TraceInformation> mTraces;

    protected BaseTracer(TracerFactory factory, String component, TraceInformation[] traces) {
        mFactory = factory;
        mLog = factory.createLog(component);
        mTraces = new HashSet<TraceInformation>(Arrays.asList(traces));
    }

    /**
     * Runs <code>callable</code> on the calling thread under <code>trace</code>.
     *
     * @return What <code>callable</code> returned.
     */
    public <T> T traceOnCurrentThread(TraceInformation trace, final NotThrowingCallable<T> callable) {
        return traceOnCurrentThread(trace, new ThrowingCallable<T, RuntimeException>() {
            @Override
            public T call() {
                return callable.call();
            }
        });
    }

    /**
     * Runs <code>callable</code> on the calling thread under <code>trace</code>.
     *
     * @return What <code>callable</code> returned.
     * @throws E What <code>callable</code> threw.
     */
    public <T, E extends Exception> T traceOnCurrentThread(TraceInformation trace, ThrowingCallable<T, E> callable)
            throws E {
        StopWatch watch = startTrace(trace);
        boolean completed = false;
        try {
            T result = callable.call();
            completed = true;
            return result;
        } finally {
            endTrace(trace, watch, completed);
        }
    }

    private StopWatch startTrace(TraceInformation trace) {
        if (!mTraces.contains(trace)) {
            throw new IllegalArgumentException("Unknown trace: " + trace);
        }
        return mFactory.startStopWatch();
    }

    private void endTrace(TraceInformation trace, StopWatch watch, boolean completed) {
        mLog.v("%s took %d ms (%s=%s, %s=%s)", trace.getTraceName(), watch.getElapsedTime(),
                trace.getExtra1Name(), completed ? COMPLETED : FAILED,
                trace.getExtra2Name(), Thread.currentThread().getName());
    }
}
