/*
 * Runs AgentConfigCmd through MainRunner in a temporary folder, feeding each prompt one line of
 * input, then reads back the properties file it wrote and decrypts the stored password.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption;

import static org.junit.Assert.assertEquals;

import com.dorratra.agentconfig.MainRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The keystore wizard, answered on standard input.
 */
public class AgentConfigCmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesKeystorePathAndEncryptedPassword() throws Exception {
        File keystore = tmp.newFile("keystore.jks");
        File props = tmp.newFile("MQMonitor.properties");
        // Answers in order: keystore path, password secret, properties file path, then q to quit.
        MainRunner run = MainRunner.run(tmp.getRoot(), keystore.getPath() + "\nsecret\n" + props.getPath() + "\nq\n",
                AgentConfigCmd.class.getName());
        // Quitting ends with exit code 255; the captured output serves as the failure message.
        assertEquals(run.output, 255, run.exitCode);

        Properties written = new Properties();
        FileInputStream in = new FileInputStream(props);
        written.load(in);
        in.close();
        assertEquals(keystore.getPath(), written.getProperty("keystore.path"));
        // The stored value must decrypt through the same factory to the password that was typed.
        assertEquals("secret", AgentConfigFactory.instance().getDecryptedString(written.getProperty("keystore.password")));
    }
}
