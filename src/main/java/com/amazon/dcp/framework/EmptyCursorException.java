package com.amazon.dcp.framework;

/**
 * Thrown when a query that must give a row gives none.
 */
public class EmptyCursorException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmptyCursorException(final String message) {
        super(message);
    }
}
