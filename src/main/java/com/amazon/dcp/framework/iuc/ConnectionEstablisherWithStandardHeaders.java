/*
 * Wraps the caller's ConnectionFactory so that each connection the chain creates or configures
 * gets a common set of request headers: accepted language, local time offset, software version,
 * and transport headers that differ between Wi-Fi and WAN. Headers are written both when the
 * connection is created and again after the wrapped factory populates its parameters, so these
 * values replace any the wrapped factory set under the same names. Instances come from the nested
 * Factory, which fills the injected fields.
 */
package com.amazon.dcp.framework.iuc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.AmazonDevice.Common.SoftwareVersion;
import com.google.inject.Inject;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.ConnectivityUtils;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.Nullable;
import com.amazon.dcp.settings.SettingStringList;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Adds standard ADP headers to each established connection.
 * 
 */
public class ConnectionEstablisherWithStandardHeaders extends ChainedConnectionEstablisher {
    /**
     * The default list applies when the setting supplies no other value.
     */
    private static final SettingStringList SUPPORTED_LANGUAGES_SETTINGS = new SettingStringList(
        "supported_accepted_languages", Arrays.asList(
            "en-US", "en-GB", "de-DE", "fr-FR", "it-IT", "es-ES", "zh-CN", "zh-TW", "ja-JP",
            "ko-KR"));
    /**
     * Read once when the class is initialized, so later changes to the setting are not seen by
     * this set.
     */
    private static final Set<String> SUPPORTED_LANGUAGES =
        new HashSet<String>(SUPPORTED_LANGUAGES_SETTINGS.getValue());

    @Inject
    private Context mContext;

    @Inject
    private ConnectivityManagerWrapper mConnectivityManagerWrapper;

    /**
     * May be null; the WAN path checks it and skips the operator headers when absent.
     */
    @Nullable
    @Inject
    private TelephonyManager mTelephonyManager;

    @Inject
    private DCPLog mLog;

    @Override
    protected URLConnection doEstablish(final ConnectionFactory factory) {
        return super.doEstablish(new ConnectionFactory() {
            @Override
            public URL getTargetURL() {
                return factory.getTargetURL();
            }

            @Override
            public URLConnection createConnection() {
                URLConnection retVal = factory.createConnection();
                // Headers set at creation so a connection built without a later populate step
                // still carries them.
                addStandardHeaders(retVal);
                return retVal;
            }

            @Override
            public void populateConnectionParameters(URLConnection connection) {
                factory.populateConnectionParameters(connection);
                // Applied again after the delegate runs, so standard values override any the
                // delegate wrote under the same header names.
                addStandardHeaders(connection);
            }
        });
    }

    private void addStandardHeaders(URLConnection connection) {
        // The request id tags log lines emitted while headers are added; the pop in the finally
        // block keeps the tag from staying on the thread if a header step throws.
        final String requestId = connection.getRequestProperty("X-Amzn-RequestId");
        if (requestId != null) {
            mLog.pushThreadLocalTag(requestId);
        }

        try {
            populateCommonHeaders(connection);
            // Only a connected Wi-Fi network counts as WIFI; every other state, including no
            // connectivity at all, takes the WAN branch.
            if (ConnectivityUtils.isConnected(mConnectivityManagerWrapper, ConnectivityManager.TYPE_WIFI)) {
                populateHeadersForWifiConnection(connection);
            } else {
                populateHeadersForWanConnection(connection);
            }
        } finally {
            if (requestId != null) {
                mLog.popThreadLocalTag(requestId);
            }
        }

    }

    private void populateCommonHeaders(URLConnection connection) {
        populateAcceptLanguageHeader(connection);
        populateLocalTimeOffsetHeader(connection);
        populateSWVersionHeader(connection);
    }

    private void populateAcceptLanguageHeader(URLConnection connection) {
        final Locale locale = Locale.getDefault();
        // For example, locale de_DE gives "de-DE", which is kept; fr_CA gives "fr-CA", which is
        // not in the set and becomes "en-US"; a locale with no country gives "xx-" and also falls
        // back.
        String language = String.format("%s-%s", locale.getLanguage(), locale.getCountry());
        if (!SUPPORTED_LANGUAGES.contains(language)) {
            language = "en-US";
        }

        rewriteHeader(connection, "Accept-Language", language);
    }

    /*
     * Local time offset from UTC, in minutes.
     */
    private void populateLocalTimeOffsetHeader(URLConnection connection) {
        final TimeZone timeZone = TimeZone.getDefault();
        final Date now = new Date();

        // The offset includes daylight saving at the current instant; for example, UTC+5:30 is
        // 19800000 ms, sent as "330", and zones west of UTC give negative values.
        rewriteHeader(
            connection, "X-ADP-LTO", String.valueOf(TimeUnit.MINUTES.convert(
                timeZone.getOffset(now.getTime()), TimeUnit.MILLISECONDS)));
    }

    private void populateSWVersionHeader(URLConnection connection) {
        DeviceInfo deviceInfo = DeviceInfoHolder.getInstance(mContext);
        SoftwareVersion softwareVersion = deviceInfo.getSoftwareVersion();
        // The header is left unset when the device reports no version string.
        if (softwareVersion != null && softwareVersion.getString() != null) {
            rewriteHeader(connection, "X-ADP-SW", softwareVersion.getString());
        }
    }

    private void populateHeadersForWifiConnection(URLConnection connection) {
        rewriteHeader(connection, "X-ADP-Transport", "WIFI");
    }

    private void populateHeadersForWanConnection(URLConnection connection) {
        rewriteHeader(connection, "X-ADP-Transport", "WAN");

        if (mTelephonyManager == null) {
            mLog.w("Cannot obtain telephony manager, some standard headers will be omitted");
        } else {
            final String networkOperator = mTelephonyManager.getNetworkOperator();
            // The first three characters are read as MCC and the rest as MNC; "310260" gives
            // "310:260". Parsing to int drops leading zeros, so "310026" gives "310:26". Values
            // shorter than six characters are skipped with a warning.
            if (networkOperator != null && networkOperator.length() >= 6) {
                try {
                    int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    int mnc = Integer.parseInt(networkOperator.substring(3));
                    rewriteHeader(connection, "X-ADP-MCC-MNC", String.format("%s:%s", mcc, mnc));

                    // The country header is added only when the MCC maps to a code.
                    final String countryCode = MccToISO31661Convertor.convert(mcc);
                    if (countryCode != null) {
                        rewriteHeader(connection, "X-ADP-Country", countryCode);
                    }
                } catch (NumberFormatException e) {
                    mLog.w("Cannot parse network operator information: %s", networkOperator);
                }
            } else {
                mLog.w("Cannot obtain valid network operator");
            }
        }
    }

    /**
     * setRequestProperty replaces any previous value for the name; the old value is logged first
     * so overrides are visible.
     */
    private void rewriteHeader(URLConnection connection, String headerName, String newValue) {
        final String replaced = connection.getRequestProperty(headerName);
        if (replaced != null) {
            mLog.i("Replacing %s header value: %s -> %s", headerName, replaced, newValue);
        }
        connection.setRequestProperty(headerName, newValue);
    }

    /**
     * Factory providing ConnectionEstablisherWithStandardHeaders instances.
     */
    public static final class Factory {
        @Inject
        private ContextScopedRoboInjector mInjector;

        @Inject
        private Factory() {
            // private constructor - for guice only - use guice to instantiate this factory
        }

        /**
         * The instance's injected fields are only filled by injectMembers, so an instance built
         * with the constructor alone has them unset.
         */
        public ConnectionEstablisherWithStandardHeaders create() {
            ConnectionEstablisherWithStandardHeaders retval =
                new ConnectionEstablisherWithStandardHeaders();
            mInjector.injectMembers(retval);
            return retval;
        }
    }
}
