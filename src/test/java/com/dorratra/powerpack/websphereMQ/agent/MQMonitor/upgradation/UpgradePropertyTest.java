/*
 * Upgrades an older MQMonitor.properties in place, working in a temporary folder. Each test copies
 * the shipped template next to an older file, points the Properties system property at the folder
 * and calls UpgradeProperty.execute. The first test expects the rewritten file to carry the 9.1
 * version header, keep the known keys with their old values, and drop unknown.key. It also expects
 * exactly one file in the backup folder holding the old text, and no new backup when a current
 * file is upgraded again. The second test checks, byte for byte, the backup of a file that holds a
 * non-ASCII character.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upgrades an older MQMonitor.properties in a properties folder holding the shipped template.
 */
public class UpgradePropertyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void turnsOlderFileIntoCurrentOneWithBackup() throws Exception {
        File dir = tmp.getRoot();
        // The template is found relative to the working directory: its parent must contain
        // src/main/config, so the tests only pass when run from a directory one level below the
        // project root.
        Files.copy(new File(System.getProperty("user.dir"), "../src/main/config/mqmonitor/properties/MQMonitor.template").toPath(),
                new File(dir, "MQMonitor.template").toPath());
        String old = "# Properties File Version 9.0\nmq.monitor.list=QMA@hosta\nQMA@hosta.host=hosta\nQMA@hosta.port=1420\n"
                + "keystore.path=/tmp/ks\nunknown.key=x\n";
        File file = new File(dir, "MQMonitor.properties");
        Files.write(file.toPath(), old.getBytes("UTF-8"));
        // UpgradeProperty finds its folder through this system property, which stays set after the
        // test, so later tests in the same JVM see this folder unless they set it again.
        System.setProperty("Properties", dir.getPath() + File.separator);

        assertTrue(UpgradeProperty.execute(Constants.MQMONITOR_PROPERTIES_FILE));

        String upgraded = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(upgraded, upgraded.contains("# Properties File Version 9.1"));
        assertTrue(upgraded, upgraded.contains("mq.monitor.list=QMA@hosta"));
        assertTrue(upgraded, upgraded.contains("QMA@hosta.port=1420"));
        assertTrue(upgraded, upgraded.contains("keystore.path=/tmp/ks"));
        assertFalse(upgraded, upgraded.contains("unknown.key"));
        // Backups go to a folder named backup beneath the properties folder, and a single upgrade
        // must write only one file there.
        File[] backups = new File(dir, "backup").listFiles();
        assertEquals(1, backups.length);
        assertEquals(old, new String(Files.readAllBytes(backups[0].toPath()), "UTF-8"));
        // The current version is left as it is.
        assertTrue(UpgradeProperty.execute(Constants.MQMONITOR_PROPERTIES_FILE));
        // Still one backup after the second call shows that a file already at the current version
        // is not backed up or rewritten.
        assertEquals(1, new File(dir, "backup").listFiles().length);
    }

    /** Properties files are ISO-8859-1: the backup keeps their bytes. */
    @Test
    public void backupKeepsTheBytesOfTheOlderFile() throws Exception {
        File dir = tmp.getRoot();
        Files.copy(new File(System.getProperty("user.dir"), "../src/main/config/mqmonitor/properties/MQMonitor.template").toPath(),
                new File(dir, "MQMonitor.template").toPath());
        byte[] old = "# Properties File Version 9.0\nmq.monitor.list=QMA@hosta\nQMA@hosta.port=1420\n# G\u00e9rard\n"
                .getBytes("ISO-8859-1");
        Files.write(new File(dir, "MQMonitor.properties").toPath(), old);
        System.setProperty("Properties", dir.getPath() + File.separator);

        assertTrue(UpgradeProperty.execute(Constants.MQMONITOR_PROPERTIES_FILE));

        File[] backups = new File(dir, "backup").listFiles();
        // The comparison is on raw bytes, not strings, so any change of encoding in the backup
        // fails here.
        assertArrayEquals(old, Files.readAllBytes(backups[0].toPath()));
    }
}
