/*
 * Unchecked exception mapped to HTTP 404 and to a sender-side BadArgs error in the other
 * protocols, for a resource that is missing or deleted. Besides the usual message it can carry a
 * separate reason string.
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
@XmlName("ResourceNotAvailableException")
@XmlNamespace(value="http://internal.amazon.com/coral/com.amazon.whispersync/")
@HttpError(httpCode=404)
@BsfError(com.amazon.coral.annotation.BsfErrorType.BadArgs)
@AwsSoap12Error(type=AwsErrorType.Sender, httpCode=400, code="ResourceNotAvailableException")
@AwsQueryError(type=AwsQueryErrorType.Sender, httpCode=400, code="ResourceNotAvailableException")
@AwsSoap11Error(type=AwsErrorType.Sender, httpCode=500, code="ResourceNotAvailableException")
@Documentation("This exception is thrown if the service is unable to find the requested\n    resource since it either does not exist or it was deleted. The\n    \"message\" or \"reason\" attribute will specify more information on it.")
public class ResourceNotAvailableException extends RuntimeException {

    /**
     * Independent of the message: no constructor fills it, so it is null until setReason is
     * called.
     */
    private String reason;
    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    private static final long serialVersionUID = -1L;

    public ResourceNotAvailableException() {};

    /**
     * Only the cause is set; getMessage stays null.
     */
    public ResourceNotAvailableException(Throwable ex) {
      initCause(ex);
    }

    public ResourceNotAvailableException(String message) {
      super(message);
    }

    /**
     * Passes only the message to super, which leaves the cause unset, so the single allowed
     * initCause call succeeds; passing this exception itself as the cause throws
     * IllegalArgumentException.
     */
    public ResourceNotAvailableException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
