/*
 * Checked exception that wraps a message together with its underlying cause.
 */
package com.amazon.device.sync;

class FetchDataException extends Exception {
    private static final long serialVersionUID = 4521248348826601787L;

    FetchDataException(final String string, final Throwable cause) {
        super(string, cause);
    }

}
