package com.amazon.dcp.framework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for formatting times.
 */
public final class TimeUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private TimeUtils() {
    }

    /**
     * @param format A {@link SimpleDateFormat} pattern.
     * @return The current time in UTC, formatted with <code>format</code>.
     */
    public static String getCurrentUTCTime(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(UTC);
        return formatter.format(new Date());
    }
}
