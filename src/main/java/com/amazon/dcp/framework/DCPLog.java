package com.amazon.dcp.framework;

import android.util.Log;

/**
 * Writes to {@link Log} under the tag last given with {@link #pushTag(String)}, "DCP" before
 * that. Messages given with arguments are formatted with {@link String#format}.
 */
public class DCPLog {

    private volatile String mTag = "DCP";

    /**
     * Makes <code>tag</code> the tag of the following messages.
     */
    public void pushTag(String tag) {
        mTag = tag;
    }

    public void v(String format, Object... args) {
        Log.v(mTag, format(format, args));
    }

    public void d(Throwable tr, String format, Object... args) {
        Log.d(mTag, format(format, args), tr);
    }

    public void i(String format, Object... args) {
        Log.i(mTag, format(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(mTag, format(format, args));
    }

    public void w(Throwable tr, String format, Object... args) {
        Log.w(mTag, format(format, args), tr);
    }

    public void e(String format, Object... args) {
        Log.e(mTag, format(format, args));
    }

    public void e(String message, Throwable tr) {
        Log.e(mTag, message, tr);
    }

    public void e(Throwable tr, String format, Object... args) {
        Log.e(mTag, format(format, args), tr);
    }

    /**
     * A message without arguments is taken as it is, so that a '%' in it is kept.
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
