package com.amazon.dcp.framework;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread safe count of outstanding references to a shared resource.
 */
public class ReferenceCounter {

    private final AtomicInteger mCount = new AtomicInteger();

    public void increment() {
        mCount.incrementAndGet();
    }

    /** Decrements the count and returns the new value. */
    public int decrement() {
        return mCount.decrementAndGet();
    }

    public int get() {
        return mCount.get();
    }
}
