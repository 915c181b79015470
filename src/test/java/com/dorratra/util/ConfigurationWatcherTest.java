/*
 * Checks that a properties file watcher reads its file when it is built and calls a newly added
 * listener at once with those properties. It also checks that once the heartbeat runs and the
 * file's content and modification time change, the watcher rereads the file and passes the new
 * properties to the listener. The heartbeat is torn down in a finally block whatever the outcome.
 */
package com.dorratra.util;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConfigurationWatcherTest {

    /**
     * The file is read at once and a new listener is told at once; a changed file is read again
     * on the heartbeat and the listener told the new properties.
     */
    @Test
    public void noticesAChangedFile() throws Exception {
        File file = File.createTempFile("watched", ".properties");
        file.deleteOnExit();
        write(file, "level=1\n");
        IntervalHeartbeat heartbeat = new IntervalHeartbeat("Watch Test", RecordingChannels.feedback(new ArrayList()),
            RecordingChannels.localizer(), 20);
        try {
            ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, new FileBasedResource(file.getPath()),
                RecordingChannels.feedback(new ArrayList()));
            assertEquals("1", watcher.getProperties().getProperty("level"));

            // The list is filled from whichever thread calls onChange and read here while polling,
            // so it is wrapped as synchronized.
            final List seen = Collections.synchronizedList(new ArrayList());
            watcher.addConfigurationListener(new IConfigurationListener() {
                public void onChange(IndexedProperties newProperties) {
                    seen.add(newProperties.getProperty("level"));
                }
            });
            // Adding the listener calls it once with the properties already loaded, before the
            // heartbeat has been started.
            assertEquals("[1]", seen.toString());

            heartbeat.start();
            write(file, "level=2\n");
            // Moving the modification time two seconds ahead makes the rewrite differ from the
            // first write even on a file system that keeps coarse timestamps.
            file.setLastModified(file.lastModified() + 2000);
            // Polls at most 250 times 20 ms, about five seconds, and stops as soon as a second
            // value arrives.
            for (int i = 0; i < 250 && seen.size() < 2; i++) {
                Thread.sleep(20);
            }
            assertEquals("[1, 2]", seen.toString());
            assertEquals("2", watcher.getProperties().getProperty("level"));
        } finally {
            // Runs even when an assertion fails, so the heartbeat does not keep running after the
            // test.
            heartbeat.tearDownIntervalHeartbeat();
        }
    }

    private static void write(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }
}
