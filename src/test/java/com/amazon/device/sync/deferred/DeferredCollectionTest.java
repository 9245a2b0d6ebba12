/*
 * Checks that a thenWithEach step with a retry policy tries a failing element again and fails the
 * gathered result once the policy refuses another retry. The input collection and the derived one
 * run on a single scheduled executor, which is shut down after each test.
 */
package com.amazon.device.sync.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.device.sync.gear.RetryPolicy;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DeferredCollectionTest {

    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    @After
    public void stopExecutor() {
        mExecutor.shutdownNow();
    }

    @Test
    public void elementFailingAfterTheRetriesFailsTheGather() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        // canRetry counts its calls: after failure 1 the count is 1 and after failure 2 it is 2,
        // both below 3, but after failure 3 it is 3, so element 2 runs three times.
        RetryPolicy threeAttempts = new RetryPolicy() {
            @Override
            public long getWaitTime() {
                return 0;
            }

            @Override
            public boolean canRetry(Throwable t) {
                return attempts.incrementAndGet() < 3;
            }
        };
        DeferredCollection<Integer> inputs = new DeferredCollection<>(mExecutor, Arrays.asList(1, 2));
        DeferredCollection<Integer> gather = inputs.thenWithEach(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer input) {
                if (input == 2) {
                    throw new IllegalStateException("refused");
                }
                return input;
            }
        }, threeAttempts);
        // Running the input collection on the executor starts the chain; until then the gather
        // cannot finish.
        mExecutor.execute(inputs);
        try {
            Collection<Integer> outputs = gather.get(30, TimeUnit.SECONDS);
            fail("gathered " + outputs);
        } catch (ExecutionException expected) {
            assertEquals(3, attempts.get());
        }
    }
}
