package com.amazon.dcp.framework.tracing;

/**
 * Describes a trace: its name and the names of its two extra values (the first tells how the
 * traced call ended, the second the thread it ran on).
 */
public interface TraceInformation {

    String getTraceName();

    String getExtra1Name();

    String getExtra2Name();
}
