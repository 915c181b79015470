/*
 * End-to-end tests of the AgentConfigCmd wizard. Each test copies the sample configuration into a
 * temporary install folder and runs the wizard in a separate JVM through MainRunner, with its
 * answers scripted on standard input. It then checks the exit status, the wizard's output and the
 * rewritten AgentConfig.properties.
 */
package com.dorratra.agentconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the wizard in a copy of the shipped install folder, feeding its answers on standard input.
 */
public class AgentConfigCmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File installDir;
    private File propsFile;

    @Before
    public void copySampleConfig() throws Exception {
        installDir = tmp.getRoot();
        // The sample is found relative to the working directory, so the tests must run with a
        // working directory whose parent holds src/main/config.
        File sample = new File(System.getProperty("user.dir"), "../src/main/config/webserver/config");
        File config = tmp.newFolder("config");
        for (String name : new String[] { "AgentConfig.properties", "WebServerAgent.profile" }) {
            Files.copy(new File(sample, name).toPath(), new File(config, name).toPath());
        }
        // Created empty so that the paths typed in the scripted answers name files that exist; the
        // other test shows that a path naming no file is refused.
        new File(config, "WebServerConfig.xml").createNewFile();
        new File(config, "MyTruststore").createNewFile();
        propsFile = new File(config, "AgentConfig.properties");
    }

    /** Global: path typed, discovery true, default discovery path, default monitor, C keeps the old path. */
    @Test
    public void rewritesAnsweredKeysWithPasswordEncrypted() throws Exception {
        // Each \n ends one answer, and the empty lines accept the defaults. After the global
        // answers, 2 picks the truststore entries, the password is typed twice, and 4 is the
        // closing menu choice.
        MainRunner run = MainRunner.run(installDir, "1\n./config/WebServerConfig.xml\ntrue\n\n\nC\n2\n./config/MyTruststore\nsecret\nsecret\n4\n",
                AgentConfigCmd.class.getName());
        // The wizard's whole output is the assertion message, so a failure shows the dialog as it
        // ran.
        assertEquals(run.output, 0, run.exitCode);

        Properties props = new Properties();
        FileInputStream in = new FileInputStream(propsFile);
        props.load(in);
        in.close();
        assertEquals("true", props.getProperty("agent.discovery"));
        assertEquals("./config/DiscoveryConfig.xml", props.getProperty("agent.discoveryconfig.path"));
        assertEquals("./config/ApacheCustomMetrics.xml", props.getProperty("agent.custommetrics.path"));
        assertEquals("./config/MyTruststore", props.getProperty("truststore.path"));
        String stored = props.getProperty("truststore.password");
        // The stored password must not contain the typed text, yet must decrypt back to it with
        // the same provider.
        assertTrue(stored, !stored.contains("secret"));
        assertEquals("secret", new CommonEncryptionProvider().decrypt(stored));
        // The comments of the sample file must survive the rewrite.
        assertTrue(new String(Files.readAllBytes(propsFile.toPath()), "UTF-8").contains("# Defines the path to the Web Server Config file"));
        // The wizard also writes its log under the install folder, in logs/WebServerAgent.log.
        assertTrue(new File(installDir, "logs/WebServerAgent.log").length() > 0);
    }

    /** Three paths that name no file end the wizard with status -1 and leave the file as it was. */
    @Test
    public void missingPathEndsWizardWithoutSaving() throws Exception {
        byte[] before = Files.readAllBytes(propsFile.toPath());
        MainRunner run = MainRunner.run(installDir, "1\n/no/such/file\n/no/such/file\n/no/such/file\n", AgentConfigCmd.class.getName());
        // The wizard exits with status -1, which the parent reads as 255 where only the low byte
        // of the exit status is kept.
        assertEquals(run.output, 255, run.exitCode);
        assertTrue(run.output.contains("ERROR: Incorrect file specified, Exiting the wizard."));
        // A byte-for-byte comparison shows that nothing was written.
        assertTrue(Arrays.equals(before, Files.readAllBytes(propsFile.toPath())));
    }
}
