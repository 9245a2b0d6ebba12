package com.amazon.dcp.framework;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsTimer;

/**
 * Collection of metric keys and values for WebserviceCalls.
 * <br>
 * Proxies access to platform metric classes and provides trap for proper initialization.
 * <br>
 * {@link #init(MetricsCollector) WebserviceCallMetrics.init(MetricsCollector)}
 * <br>
 *
 */

public final class WebserviceCallMetrics {
    
    /** WebService API call for removing a ToDo item. */
    private static final String REMOVE_TODO_ITEMS = "removeItems";
    
    /** WebService API call for deregistering a Device. */
    private static final String DEREGISTER_DEVICE = "disownFiona";
    
    /** WebService API call for uploading a message log file. */
    private static final String UPLOAD_MESSAGE_LOG = "MessageLogServlet";
    
    /** WebService API call for registering an associated Device. */
    private static final String REGISTER_ASSOCIATED_DEVICE = "registerAssociatedDevice";
    
    /** WebService API call for getting a ToDo item. */
    private static final String GET_TODO_ITEMS = "getItems";
    
    /** WebService API call for getting new device credentials. */
    private static final String GET_NEW_DEVICE_CREDENTIALS = "getNewDeviceCredentials";
    
    /** WebService API call for registering Device with associated token. */
    private static final String REGISTER_DEVICE_WITH_TOKEN = "registerDeviceWithToken";
    
    /** WebService API call for posting messages. */
    private static final String POST_MESSAGES = "PostMessages";
    
    /** WebService API call for uploading a DET log file. */
    private static final String UPLOAD_DET_LOG = "DETLogServlet";

    /** WebService API call for registering a Device. */
    private static final String REGISTER_DEVICE = "registerDevice";
   
    /** WebService API call for renaming a Device. */
    private static final String RENAME_DEVICE = "renameFiona";

    /** WebService API call when no identification can be found. */
    private static final String UNKNOWN_WEBSERVICE = "UnkownWebservice";
    
    /* No instantiations. */
    private WebserviceCallMetrics() {
    }
    
    /** Instance of MetricsCollector passed in by calls to {@link #init(MetricsCollector)}. */
    private static MetricsCollector sCollector;
    
    /** Metric to track the time taken to send the webservice call.*/
    private static MetricIdentifier sWebServiceCallTimer;
    
    /**
     * Initializes the metrics collector. This needs to get called before the Metrics can be
     * emitted.
     * @param collectorParam The metrics collector.
     */
    public static void init(MetricsCollector collectorParam) {
        sCollector = collectorParam;
        sWebServiceCallTimer = new MetricIdentifier("DCP", "WebserviceCall", "WebserviceCallTime");
    }
    
    /**
     * Returns the metric name for the time of the webserice call by building a name that will be
     * recognized by our metric tooling from the name inside the url.
     * @param url The webservie url to be posted to.
     * @return The TimerMetric representing the webservice call.
     */
    public static MetricsTimer getTimer(String url) {
        
        return new MetricsTimer(sCollector, sWebServiceCallTimer, getTimerNameFromUrl(url));
    }
    
    /**
     * Returns the name for the timer metric that represents the webservice call.
     * @param url The webservie url to be posted to.
     * @return The name of the metric name between "legs" of the webservice call.
     */
    private static String getTimerNameFromUrl(String url) {
        
        if (url == null) {
            return UNKNOWN_WEBSERVICE;
        } else if (url.contains(DEREGISTER_DEVICE)) {
            return DEREGISTER_DEVICE;
        } else if (url.contains(GET_NEW_DEVICE_CREDENTIALS)) {
            return GET_NEW_DEVICE_CREDENTIALS;
        } else if (url.contains(GET_TODO_ITEMS)) {
            return GET_TODO_ITEMS;
        } else if (url.contains(POST_MESSAGES)) {
            return POST_MESSAGES;
        } else if (url.contains(REGISTER_ASSOCIATED_DEVICE)) {
            return REGISTER_ASSOCIATED_DEVICE;
        } else if (url.contains(REGISTER_DEVICE_WITH_TOKEN)) {
            // Checked before REGISTER_DEVICE, which is a prefix of this name
            return REGISTER_DEVICE_WITH_TOKEN;
        } else if (url.contains(REGISTER_DEVICE)) {
            return REGISTER_DEVICE;
        } else if (url.contains(RENAME_DEVICE)) {
            return RENAME_DEVICE;
        } else if (url.contains(REMOVE_TODO_ITEMS)) {
            return REMOVE_TODO_ITEMS;
        } else if (url.contains(UPLOAD_DET_LOG)) {
            return UPLOAD_DET_LOG;
        } else if (url.contains(UPLOAD_MESSAGE_LOG)) {
            return UPLOAD_MESSAGE_LOG;
        } else {
            return UNKNOWN_WEBSERVICE;
        }
    }  
}
