package com.amazon.device.sync.deferred;

/**
 * A task that takes the value of an upstream Deferred and returns a value of its own.
 *
 * @param <T> the type of the input.
 * @param <U> the type of the output.
 */
public interface Function<T, U> {
    /**
     * Applies this function to the input.
     * @param input the value of the upstream Deferred.
     * @return the value for the downstream Deferred.
     * @throws Exception if the task failed.
     */
    U apply(T input) throws Exception;
}
