/*
 * Unchecked exception that the service maps to HTTP 307 and to a sender-side BadArgs error in its
 * other protocols. It carries in location the address the caller must use from then on.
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
@XmlName("RedirectException")
@XmlNamespace(value="http://internal.amazon.com/coral/com.amazon.whispersync/")
@HttpError(httpCode=307)
@BsfError(com.amazon.coral.annotation.BsfErrorType.BadArgs)
@AwsSoap12Error(type=AwsErrorType.Sender, httpCode=400, code="RedirectException")
@AwsQueryError(type=AwsQueryErrorType.Sender, httpCode=400, code="RedirectException")
@AwsSoap11Error(type=AwsErrorType.Sender, httpCode=500, code="RedirectException")
@Documentation("This exception means that URL has been permanently moved. The requester\n    must use location field\n    from for all future requests")
public class RedirectException extends RuntimeException {

    /**
     * No constructor sets this, so it stays null until setLocation is called.
     */
    private String location;
    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    private static final long serialVersionUID = -1L;

    /**
     * Leaves message, cause and location all null.
     */
    public RedirectException() {};

    /**
     * Sets only the cause; the implicit no-arg super constructor leaves getMessage returning null,
     * not the cause's text.
     */
    public RedirectException(Throwable ex) {
        initCause(ex);
    }
}
