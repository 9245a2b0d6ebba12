package com.amazon.dcp.framework;

/**
 * A unit of work that takes a parameter and produces a result.
 *
 * @param <R> the result type
 * @param <P> the parameter type
 */
public interface Task<R, P> {

    R execute(P param);
}
