package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The moving sum of a count over a period of buckets.
 */
public class MetricAggregatorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void properties() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "MQMonitor.properties").toPath(),
                "# Properties File Version 9.1\nmq.monitor.list=QM1@localhost\nQM1@localhost.port=1414\n".getBytes("UTF-8"));
        System.setProperty("Properties", dir.getPath() + File.separator);
    }

    /** A report passing no time of its own is placed at the time stored before it. */
    @Test
    public void reportWithoutTimeTakesTheStoredTime() throws Exception {
        MetricAggregator aggregator = new MetricAggregator("Dequeue Count (1min)", MetricAggregator.METRIC_TYPE_VOLUME, 1000, 60000, 4,
                true, false, false, false);
        aggregator.initializeTimeManually(1);
        for (long now = 5001; now <= 75001; now += 5000) {
            aggregator.setCurrentMillis(now);
            aggregator.reportMetric(50, 5000, MetricAggregator.NO_CURRENT_TIME_MILLIS);
        }

        assertEquals(600, aggregator.getPeriodMovingMetric());
    }
}
