package com.amazon.device.sync.failures;

/**
 * LocalStoreException is the {@link WhispersyncClientException}
 * for the Local Store Exceptions. All the local store exceptions are wrapped into this single
 * exception.
 */
public class LocalStoreException extends WhispersyncClientException {
    /**
     * constructs LocalStoreException.
     * @param errorMessage error message.
     * @param operationIdentifier store operation which resulted in the exception.
     * @param syncDirection sync direction.
     */
    public LocalStoreException(String errorMessage,
                               String operationIdentifier,
                               SyncDirection syncDirection) {
        super(errorMessage, operationIdentifier, syncDirection);

    }
}
