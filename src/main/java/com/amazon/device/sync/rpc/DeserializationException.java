package com.amazon.device.sync.rpc;

/**
 * Thrown when a failure to deserialize a sync object to/from a string occurs.
 */
public class DeserializationException extends RuntimeException {

    private static final long serialVersionUID = 4163950750128860826L;

    public DeserializationException(final String message) {
        super(message);
    }
}
