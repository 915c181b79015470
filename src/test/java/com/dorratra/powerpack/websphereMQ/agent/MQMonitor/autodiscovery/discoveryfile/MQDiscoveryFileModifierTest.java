/*
 * Checks that rewriting MQDiscovery.list waits while another process holds a lock on that file,
 * and keeps the file's entries once it gets the lock. The test copies the shipped template into a
 * temporary properties folder, writes three entries into the list, and starts a second JVM running
 * this class's main to hold the lock. The writer runs on its own thread. The file must be
 * unchanged while the lock is held, and closing the child's input then releases the lock so the
 * rewrite can finish.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The monitor rewrites MQDiscovery.list in a properties folder holding the shipped template.
 */
public class MQDiscoveryFileModifierTest {

    /**
     * A fresh folder for each test, which the Properties system property then points at.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Run in its own JVM: holds the lock on the file named until its standard input ends. */
    public static void main(String[] args) throws Exception {
        // The lock belongs to this child JVM. A lock held in the test's own JVM would make an
        // overlapping lock request there throw rather than wait, so only a second process shows
        // the waiting.
        new RandomAccessFile(args[0], "rw").getChannel().lock();
        // The parent reads this line to know the lock is held before it starts the writer.
        System.out.println("locked");
        System.out.flush();
        // Reads until end of input, so the lock lasts until the parent closes this process's
        // standard input.
        while (System.in.read() != -1) {
        }
    }

    /** While another process holds the lock, the writer waits and the file keeps its entries. */
    @Test
    public void listKeepsItsEntriesWhileAnotherProcessHoldsTheLock() throws Exception {
        File dir = tmp.getRoot();
        // The template path is taken relative to the parent of the working directory.
        Files.copy(new File(System.getProperty("user.dir"), "../src/main/config/mqmonitor/properties/MQDiscovery.template").toPath(),
                new File(dir, "MQDiscovery.template").toPath());
        File list = new File(dir, "MQDiscovery.list");
        String entries = "mq.monitor.list=QMA@hosta\nQMA@hosta.host=hosta\nQMA@hosta.port=1420\n";
        Files.write(list.toPath(), entries.getBytes("UTF-8"));
        System.setProperty("Properties", dir.getPath() + File.separator);
        // Runs this class's main in a new JVM on the same class path, passing the list's path;
        // error output is merged so the first line read is the "locked" signal.
        Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), getClass().getName(), list.getPath()).redirectErrorStream(true).start();
        try {
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            final boolean[] written = new boolean[1];
            Thread writer = new Thread() {
                public void run() {
                    written[0] = MQDiscoveryFileModifier.getInstance().createDiscoveryPropertiesFile("MQDiscovery.list");
                }
            };
            writer.start();
            // Gives the writer up to a second to reach the lock and block before the file is
            // checked.
            writer.join(1000);

            // Byte-for-byte the same as written, so the blocked writer has not truncated or partly
            // rewritten the file.
            assertEquals(entries, new String(Files.readAllBytes(list.toPath()), "UTF-8"));
            // Ends the child's read loop, so the child exits and its lock is freed.
            holder.getOutputStream().close();
            writer.join(10000);
            assertTrue(written[0]);
            String rewritten = new String(Files.readAllBytes(list.toPath()), "UTF-8");
            // The rewrite keeps the three entries in their order, whatever else it adds from the
            // template.
            assertTrue(rewritten, rewritten.contains("mq.monitor.list=QMA@hosta\nQMA@hosta.host=hosta\nQMA@hosta.port=1420\n"));
        } finally {
            // Makes sure the child JVM does not outlive a failing test.
            holder.destroy();
        }
    }
}
