/*
 * Defines the tracer for the "sync" component and its fixed set of trace points, each pairing a
 * dotted trace name with the names of two extra values that go with it.
 */
package com.amazon.device.sync;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPSingleton;
import com.amazon.dcp.framework.tracing.InternalTracer;
import com.amazon.dcp.framework.tracing.TraceInformation;
import com.amazon.dcp.framework.tracing.TracerFactory;

@DCPSingleton
class Tracer extends InternalTracer {
    @Inject
    protected Tracer(TracerFactory tracerFactory) {
        // Hands the base class the component name and Traces.values(), so a constant added to the
        // enum is passed along here with no other change.
        super(tracerFactory, "sync", Traces.values());
    }

    public static enum Traces implements TraceInformation {
        MAP_CLOSE("map.close"),
        MAP_PUT("map.put"),
        MAP_ENTRY_SET("map.entrySet"),

        MAP_FLUSH("map.flush"),
        MAP_FETCH("map.fetch"),
        MAP_LOAD_CONFLICTS("map.getConflicts"),
        MAP_IGNORE_CONFLICTS("map.ignoreConflicts"),
        MAP_RESET("map.reset"),

        MDC_CLOSE("mdc.close"),
        MDC_FETCH("mdc.fetch"),
        MDC_FLUSH("mdc.flush"),
        MDC_RESET("mdc.reset"),
        MDC_CONTAINS("mdc.contains"),
        MDC_CONTAINS_ALL("mdc.containsAll"),
        MDC_ITERATOR("mdc.iterator"),
        MDC_IS_EMPTY("mdc.isEmpty"),

        OPEN_DIRECTORY("sds.openDirectory"),
        OPEN_OR_CREATE_STRING_MAP("sds.openOrCreateStringMap"),
        DELETE_MAP("sds.deleteMap"),
        DELETE_MAPS("sds.deleteMaps");

        /**
         * Holds the string that getTraceName returns, for example "map.put" for MAP_PUT.
         */
        private final String mName;
        private final String mExtra1Name;
        private final String mExtra2Name;

        /**
         * Every constant above uses this constructor, so each one labels its two extras "stage"
         * and "thread"; the three-argument form lets a constant choose other labels.
         */
        Traces(String name) {
            this(name, "stage", "thread");
        }

        Traces(String name, String extra1Name, String extra2Name) {
            this.mName = name;
            mExtra1Name = extra1Name;
            mExtra2Name = extra2Name;
        }

        @Override
        public String getTraceName() {
            return mName;
        }

        @Override
        public String getExtra1Name() {
            return mExtra1Name;
        }

        @Override
        public String getExtra2Name() {
            return mExtra2Name;
        }
    }
}
