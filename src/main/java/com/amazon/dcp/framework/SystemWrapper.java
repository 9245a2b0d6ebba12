package com.amazon.dcp.framework;

/**
 * Wraps the calls to {@link System} so that they can be replaced.
 */
public class SystemWrapper {

    /**
     * @return {@link System#currentTimeMillis()}.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
