package com.amazon.dcp.framework;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes to {@link Log} under the tag on top of its tag stack ({@link #pushTag(String)},
 * {@link #popTag()}). Messages given with arguments are formatted with {@link String#format}.
 */
public class DCPLog {

    private static final String DEFAULT_TAG = "DCP";

    private final Deque<String> mTags = new ArrayDeque<String>();

    /**
     * Makes <code>tag</code> the tag of the following messages, until it is popped.
     */
    public void pushTag(String tag) {
        synchronized (mTags) {
            mTags.push(tag);
        }
    }

    /**
     * Goes back to the tag used before the last {@link #pushTag(String)}.
     */
    public void popTag() {
        synchronized (mTags) {
            mTags.pop();
        }
    }

    public void v(String format, Object... args) {
        Log.v(getTag(), format(format, args));
    }

    public void d(Throwable tr, String format, Object... args) {
        Log.d(getTag(), format(format, args), tr);
    }

    public void i(String format, Object... args) {
        Log.i(getTag(), format(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(getTag(), format(format, args));
    }

    public void w(Throwable tr, String format, Object... args) {
        Log.w(getTag(), format(format, args), tr);
    }

    public void e(String format, Object... args) {
        Log.e(getTag(), format(format, args));
    }

    public void e(String message, Throwable tr) {
        Log.e(getTag(), message, tr);
    }

    public void e(Throwable tr, String format, Object... args) {
        Log.e(getTag(), format(format, args), tr);
    }

    private String getTag() {
        synchronized (mTags) {
            return mTags.isEmpty() ? DEFAULT_TAG : mTags.peek();
        }
    }

    /**
     * A message without arguments is taken as it is, so that a '%' in it is kept.
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
