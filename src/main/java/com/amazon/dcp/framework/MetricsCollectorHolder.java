/*
 * Keeps one process-wide MetricsCollector, created lazily by getInstance or supplied through
 * setInstance, and both methods lock LOCKER so concurrent first calls build only one collector.
 * Under unit tests an InMemoryMetricsCollector is used. Otherwise ClassConfigurationParser
 * resolves the "MetricCollector" entry, and ICEEMetricsCollector is passed alongside the
 * MetricsCollector type.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.metrics.MetricsCollector;

/**
 * Holds a static metric collector for use within DCP. Use this instead of creating a local
 * variable or injecting.
 */
public final class MetricsCollectorHolder {

    private static final String TAG = MetricsCollectorHolder.class.getName();
    /**
     * Null until the first getInstance or setInstance call, and once it is set, the context given
     * to getInstance is ignored.
     */
    private static MetricsCollector sMetricsCollector;
    private static final Object[] LOCKER = new Object[0];

    private MetricsCollectorHolder() {
        // Private constructor to prevent instances
    }

    @Deprecated
    public static MetricsCollector getInstance(Context context) {
        synchronized (LOCKER) {
            if (sMetricsCollector != null) {
                return sMetricsCollector;
            }
            if (UnitTestUtils.isRunningInUnitTest()) {
                Log.i(TAG, "Running in unit test, creating logging metrics collector");
                sMetricsCollector = new InMemoryMetricsCollector();
            } else {
                Log.i(TAG, "Running normally, creating new metrics collector");
                ClassConfigurationParser classConfigParser = new ClassConfigurationParser(context);
                sMetricsCollector = classConfigParser.getClassFromConfigurationFile(
                        "MetricCollector",
                        MetricsCollector.class,
                        ICEEMetricsCollector.class);
            }
            return sMetricsCollector;
        }
    }

    @Deprecated
    public static void setInstance(final MetricsCollector metricsCollector) {
        synchronized (LOCKER) {
            // Accepts null, which makes the next getInstance build a fresh collector.
            sMetricsCollector = metricsCollector;
        }
    }

}
