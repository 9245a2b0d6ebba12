package com.amazon.device.sync.rpc;

import java.util.List;
import java.util.Map;

/**
 * An exception that represents an RPC response returning a 307.
 */
public class TemporaryRedirectException extends RPCException {

    /**
     * Creates a new exception object.
     */
    public TemporaryRedirectException(final Map<String, List<String>> headers) {
        super("Temporary Redirect", 307, headers);
    }
}
