/*
 * Defines the runtime exception the service raises when it fails internally while handling a
 * request. Its annotations map it to an HTTP 500, receiver-side fault in each wire protocol.
 * Besides the usual cause, it carries one optional string, retryAfter.
 */
package com.amazon.whispersync;

import com.amazon.coral.annotation.AwsErrorType;
import com.amazon.coral.annotation.AwsQueryError;
import com.amazon.coral.annotation.AwsQueryErrorType;
import com.amazon.coral.annotation.AwsSoap11Error;
import com.amazon.coral.annotation.AwsSoap12Error;
import com.amazon.coral.annotation.BsfError;
import com.amazon.coral.annotation.BsfErrorType;
import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.HttpError;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * Each protocol annotation here gives the same fault code, HTTP status 500 and a receiver-side
 * type, so clients see the failure as the server's and not the caller's.
 */
@AwsSoap12Error(
        code = "InternalServiceException",
        httpCode = 500,
        type = AwsErrorType.Receiver
)
@AwsSoap11Error(
        code = "InternalServiceException",
        httpCode = 500,
        type = AwsErrorType.Receiver
)
@BsfError(BsfErrorType.ServiceFailure)
@Shape
@Wrapper
@XmlName("InternalServiceException")
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@Documentation("This exception is thrown if the WhispersyncService hits an internal\n"
             + "    error while handling the request.")
@HttpError(httpCode = 500)
@AwsQueryError(
        code = "InternalServiceException",
        httpCode = 500,
        type = AwsQueryErrorType.Receiver
)
public class InternalServiceException extends RuntimeException {

    /**
     * Serialization identifier for this Serializable exception; changing it stops instances
     * written under the current value from deserializing.
     */
    private static final long serialVersionUID = -1L;

    // Fields can be null
    // --------------------------------
    private String retryAfter;

    /**
     * Default Constructor
     */
    public InternalServiceException() {
        super();
    }

    /**
     * Constructor accepting a throwable cause.
     */
    public InternalServiceException(Throwable cause) {
        super();
        // The cause is attached after a no-argument super call, so getMessage stays null instead
        // of taking the cause's text. initCause succeeds because no cause was set yet, and it
        // refuses the exception as its own cause.
        this.initCause(cause);
    }

    /**
     * Get retryAfter
     * @return retryAfter
     */
    public String getRetryAfter() {
        return retryAfter;
    }

    /**
     * Set retryAfter
     * @param retryAfter
     */
    public void setRetryAfter(String retryAfter) {
        // Stored as given with no parsing or check; null is accepted.
        this.retryAfter = retryAfter;
    }

}
