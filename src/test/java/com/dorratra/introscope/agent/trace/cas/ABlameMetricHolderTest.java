/*
 * Stress-tests ABlameMetricHolder with four reader threads. The readers keep walking its metric
 * iterator while the main thread adds metrics for two seconds. Any Throwable a reader hits is
 * stored and makes the final assertion fail.
 */
package com.dorratra.introscope.agent.trace.cas;

import static org.junit.Assert.assertNull;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ABlameMetricHolderTest {

    /** A list handed to readers is never changed afterwards, so iterating it while another thread adds is safe. */
    @Test
    public void readersIterateWhileAnotherThreadAdds() throws Exception {
        final ABlameMetricHolder holder = new ABlameMetricHolder(new HashMap());
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread[] readers = new Thread[4];
        for (int r = 0; r < readers.length; r++) {
            readers[r] = new Thread() {
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            for (Iterator i = holder.getMetrics(); i.hasNext();) {
                                i.next();
                            }
                        }
                    } catch (Throwable t) {
                        // Only the last failure is kept, but any stored failure leaves the
                        // reference non-null and fails the test.
                        failure.set(t);
                    }
                }
            };
            readers[r].start();
        }
        IRepository repository = new SharedDataStructure5(true);
        long end = System.currentTimeMillis() + 2000;
        // Adding stops early as soon as a reader has stored a failure.
        while (System.currentTimeMillis() < end && failure.get() == null) {
            // Each pass adds an empty metric array, so the holder's list changes while the readers
            // iterate.
            holder.addMetric(new AgentMetric[0], repository);
        }
        // interrupt sets the flag each reader checks before its next pass. join then makes sure
        // any failure is stored before it is asserted.
        for (int r = 0; r < readers.length; r++) {
            readers[r].interrupt();
            readers[r].join();
        }
        assertNull(failure.get());
    }
}
