/*
 * Unchecked exception for a notification script that ran past its time limit. It maps to HTTP 500
 * and a ServiceFailure, so it is classed as a receiver-side error rather than bad input.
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
@XmlName("ScriptTimedOutException")
@XmlNamespace(value="http://internal.amazon.com/coral/com.amazon.whispersync/")
@HttpError(httpCode=500)
@BsfError(com.amazon.coral.annotation.BsfErrorType.ServiceFailure)
@AwsSoap12Error(type=AwsErrorType.Receiver, httpCode=500, code="ScriptTimedOutException")
@AwsQueryError(type=AwsQueryErrorType.Receiver, httpCode=500, code="ScriptTimedOutException")
@AwsSoap11Error(type=AwsErrorType.Receiver, httpCode=500, code="ScriptTimedOutException")
@Documentation("This exception is thrown if the script configured to process the\n    notification timed out.")
public class ScriptTimedOutException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    /**
     * Message and cause both stay null.
     */
    public ScriptTimedOutException() {};

    /**
     * Only the cause is set; the message stays null.
     */
    public ScriptTimedOutException(Throwable ex) {
      initCause(ex);
    }

    public ScriptTimedOutException(String message) {
      super(message);
    }

    /**
     * super(message) leaves the cause unset, so the one permitted initCause succeeds.
     */
    public ScriptTimedOutException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
