/*
 * Unchecked exception mapped to HTTP 503 and to a receiver-side ServiceFailure in the other
 * protocols. Through retryAfter it tells the caller how long to wait before trying again.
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

@Wrapper
@Shape
@XmlName("ServiceUnavailableException")
@XmlNamespace(value="http://internal.amazon.com/coral/com.amazon.whispersync/")
@HttpError(httpCode=503)
@BsfError(com.amazon.coral.annotation.BsfErrorType.ServiceFailure)
@AwsSoap12Error(type=AwsErrorType.Receiver, httpCode=500, code="ServiceUnavailableException")
@AwsQueryError(type=AwsQueryErrorType.Receiver, httpCode=500, code="ServiceUnavailableException")
@AwsSoap11Error(type=AwsErrorType.Receiver, httpCode=500, code="ServiceUnavailableException")
@Documentation("This exception is thrown if the service is unavailable. The requester\n    must try again later, honoring the \"Retry-After\" header included\n    in the response.")
public class ServiceUnavailableException extends RuntimeException {

    /**
     * Held as a raw string, so no format is enforced; no constructor fills it, so it is null until
     * setRetryAfter is called.
     */
    private String retryAfter;
    public String getRetryAfter() {
        return this.retryAfter;
    }

    public void setRetryAfter(String retryAfter) {
        this.retryAfter = retryAfter;
    }

    private static final long serialVersionUID = -1L;

    /**
     * Message, cause and retryAfter all stay null.
     */
    public ServiceUnavailableException() {};

    /**
     * Only the cause is set; getMessage returns null.
     */
    public ServiceUnavailableException(Throwable ex) {
      initCause(ex);
    }
}
