/*
 * Runs AgentConfigCmd through MainRunner on a copy of the sample TibcoEMSMonitor.properties,
 * feeding a scripted standard input. The script gives, in order: "y", the user name "ops", the
 * password "secret", "n", and an empty line. Each test then loads the saved file with
 * java.util.Properties and checks ems1's user name and decrypted password. The second test first
 * puts commented example lines above the sample text.
 */
package com.dorratra.soaextension.tibcoems.agent.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.agentconfig.MainRunner;

/**
 * Runs the EMS credential tool on a copy of the sample TibcoEMSMonitor.properties, answering as a
 * user would.
 */
public class AgentConfigCmdTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesUserNameAndEncryptedPassword() throws Exception {
		File dir = tmp.getRoot();
		File props = new File(dir, "TibcoEMSMonitor.properties");
		Files.copy(new File(System.getProperty("user.dir"), "../src/main/config/ems/TibcoEMSMonitor.properties").toPath(),
				props.toPath());

		// The first "main class" is the JVM option that names the settings directory.
		MainRunner run = MainRunner.run(dir, "y\nops\nsecret\nn\n\n", "-DProperties=" + dir + File.separator,
				AgentConfigCmd.class.getName());

		// The test expects exit code 255 and shows the tool's output if the code differs.
		assertEquals(run.output, 255, run.exitCode);
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(props);
		saved.load(in);
		in.close();
		assertEquals("ops", saved.getProperty("ems1.username"));
		// The stored password is encrypted, so it is decrypted through AgentConfigFactory before
		// it is compared.
		assertEquals("secret", AgentConfigFactory.instance().getDecryptedString(saved.getProperty("ems1.password")));
		// A key the tool was not asked about keeps the sample's value.
		assertEquals("7222", saved.getProperty("ems1.port"));
		assertTrue(run.output, run.output.contains("EMS user credentials are saved properly"));
	}

	/** Commented examples of the keys above their live lines: the live lines take the new values. */
	@Test
	public void replacesTheLiveLinesBelowCommentedExamples() throws Exception {
		File dir = tmp.getRoot();
		File props = new File(dir, "TibcoEMSMonitor.properties");
		byte[] sample = Files.readAllBytes(new File(System.getProperty("user.dir"), "../src/main/config/ems/TibcoEMSMonitor.properties").toPath());
		// Properties.load skips lines starting with #, so the checks below only pass if the live
		// ems1 lines, not the commented ones, took the new values.
		Files.write(props.toPath(), ("# ems1.username=admin\n# ems1.password=<encrypted>\n" + new String(sample, "UTF-8")).getBytes("UTF-8"));

		MainRunner run = MainRunner.run(dir, "y\nops\nsecret\nn\n\n", "-DProperties=" + dir + File.separator,
				AgentConfigCmd.class.getName());

		assertEquals(run.output, 255, run.exitCode);
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(props);
		saved.load(in);
		in.close();
		assertEquals("ops", saved.getProperty("ems1.username"));
		assertEquals("secret", AgentConfigFactory.instance().getDecryptedString(saved.getProperty("ems1.password")));
	}
}
