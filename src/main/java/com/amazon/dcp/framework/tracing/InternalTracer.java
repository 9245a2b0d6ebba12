package com.amazon.dcp.framework.tracing;

/**
 * A tracer whose traces stay inside the process: they are written to its log.
 */
public class InternalTracer extends BaseTracer {

    /**
     * @param factory Gives the clock and the log of the traces.
     * @param component The component traced, named in the log tag.
     * @param traces The traces this tracer accepts.
     */
    protected InternalTracer(TracerFactory factory, String component, TraceInformation[] traces) {
        super(factory, component, traces);
    }
}
