/*
 * Checks that HeapLogger, configured through IndexedProperties with a log path and a 10 ms
 * interval, writes a start marker and then tab-separated lines of bytes in use.
 */
package com.dorratra.debug;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeapLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The log named by the properties gets the start marker, then a line of bytes in use per interval. */
    @Test
    public void logsHeapUsageAtTheInterval() throws Exception {
        File log = new File(tmp.getRoot(), "mem.txt");
        IndexedProperties props = new IndexedProperties();
        props.setProperty("Debug.leakhunter.logPath", log.getPath());
        props.setProperty("Debug.leakhunter.intervalInMillis", "10");

        HeapLogger logger = new HeapLogger(props, HeapLogger.kHeapLoggerPrefix);
        // A daemon thread, so the logging thread cannot keep the test JVM alive.
        logger.setDaemon(true);
        logger.startLeakHunter();

        // The first read expects startLeakHunter to have created the file already. The loop then
        // polls up to 500 times at 10 ms, about 5 seconds, until three lines exist, because
        // logging runs on its own thread.
        List<String> lines = Files.readAllLines(log.toPath());
        for (int i = 0; i < 500 && lines.size() < 3; i++) {
            Thread.sleep(10);
            lines = Files.readAllLines(log.toPath());
        }
        assertTrue(lines.toString(), lines.size() >= 3);
        assertTrue(lines.get(0), lines.get(0).endsWith("\tMemory trace started"));
        assertTrue(lines.get(2), lines.get(2).matches(".*\t[0-9]+"));
    }
}
