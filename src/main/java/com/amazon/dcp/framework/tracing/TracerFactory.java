package com.amazon.dcp.framework.tracing;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.StopWatch;
import com.amazon.dcp.framework.SystemWrapper;

/**
 * Gives tracers what they record with: a clock and a log per component.
 */
public class TracerFactory {

    private final SystemWrapper mSystem;

    @Inject
    public TracerFactory(SystemWrapper system) {
        mSystem = system;
    }

    /**
     * @return A stop watch that is already running.
     */
    public StopWatch startStopWatch() {
        StopWatch watch = new StopWatch(mSystem);
        watch.start();
        return watch;
    }

    /**
     * @param component The component whose traces are written.
     * @return The log the traces of <code>component</code> are written to.
     */
    public DCPLog createLog(String component) {
        DCPLog log = new DCPLog();
        log.pushTag("Trace." + component);
        return log;
    }
}
