package com.amazon.dcp.framework;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;

/**
 * Helpers for streams and readers.
 */
public final class StreamHelpers {

    private static final String TAG = StreamHelpers.class.getName();

    private StreamHelpers() {
    }

    /**
     * Closes a reader, logging instead of throwing if that fails.
     *
     * @param reader The reader to close, may be null.
     */
    public static void closeReader(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close reader", e);
        }
    }
}
