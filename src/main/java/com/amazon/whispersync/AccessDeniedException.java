/*
 * Unchecked exception for a caller not authorized to view a resource. Its annotations give its
 * error code and sender type per wire protocol, with status 500 under SOAP 1.1, 400 under SOAP 1.2
 * and query, and 403 under plain HTTP. It carries an optional reason string kept apart from the
 * message. No constructor sets reason, so it stays null until setReason is called.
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

@AwsSoap11Error(code = "AccessDeniedException", type = AwsErrorType.Sender, httpCode = 500)
@AwsSoap12Error(code = "AccessDeniedException", type = AwsErrorType.Sender, httpCode = 400)
@AwsQueryError(code = "AccessDeniedException", type = AwsQueryErrorType.Sender, httpCode = 400)
@BsfError(BsfErrorType.BadArgs)
@HttpError(httpCode = 403)
@XmlNamespace(value = "http://internal.amazon.com/coral/com.amazon.whispersync/")
@Wrapper
@XmlName("AccessDeniedException")
@Shape
@Documentation("This exception is thrown if the user is not authorized to view\n    the resource.")
public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    private String reason;

    // Constructors
    public AccessDeniedException() {}

    /**
     * Constructs a new AccessDeniedException with the specified cause and no
     * detail message.
     */
    public AccessDeniedException(Throwable cause) {

        // The cause-only form leaves the message null rather than deriving it from the cause.
        // initCause succeeds because the implicit super() call set no cause.
        initCause(cause);
    }

    /**
     * Constructs a new AccessDeniedException with the specified error message.
     */
    public AccessDeniedException(String message) {

        super(message);
    }

    /**
     * Constructs a new AccessDeniedException with the specified error message and cause.
     */
    public AccessDeniedException(String message, Throwable cause) {

        super(message);
        // The message-only super constructor leaves the cause unset, so initCause can attach it
        // here. A second initCause on this object would throw IllegalStateException.
        initCause(cause);
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return this.reason;
    }

    /**
     * @param reason
     *            the reason to set
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        // Delegates unchanged to Throwable, so the reason field never appears in the message text.
        return super.getMessage();
    }
}
