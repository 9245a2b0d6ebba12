/*
 * Unchecked exception for a notification script that could not be found. It maps to HTTP 400 and
 * BadArgs as a caller fault, with SOAP 1.1 using 500 instead.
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
@XmlName("ScriptNotFoundException")
@XmlNamespace(value="http://internal.amazon.com/coral/com.amazon.whispersync/")
@HttpError(httpCode=400)
@BsfError(com.amazon.coral.annotation.BsfErrorType.BadArgs)
@AwsSoap12Error(type=AwsErrorType.Sender, httpCode=400, code="ScriptNotFoundException")
@AwsQueryError(type=AwsQueryErrorType.Sender, httpCode=400, code="ScriptNotFoundException")
@AwsSoap11Error(type=AwsErrorType.Sender, httpCode=500, code="ScriptNotFoundException")
@Documentation("This exception is thrown if the script configured to process the\n    notification was not found.")
public class ScriptNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    /**
     * Message and cause both stay null.
     */
    public ScriptNotFoundException() {};

    /**
     * Only the cause is set; getMessage returns null.
     */
    public ScriptNotFoundException(Throwable ex) {
      initCause(ex);
    }

    public ScriptNotFoundException(String message) {
      super(message);
    }

    /**
     * The cause is attached after super(message) because that constructor leaves it unset.
     */
    public ScriptNotFoundException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
