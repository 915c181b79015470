/*
 * Checks what the monitor records once started. In @BeforeClass it builds an in-process agent from
 * a test profile, starts two EmsStandIn servers, and points the sample settings at them with their
 * ports and an encrypted password. It then calls the startup steps in order: read server
 * instances, load monitoring levels, open connections, schedule the monitor threads. Those threads
 * record metrics on their own, so value() re-reads a metric until the expected value shows.
 * controllerPass does one pass of the controller's loop, and the last test starts a separate JVM.
 */
package com.dorratra.soaextension.tibcoems.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.soaextension.tibcoems.agent.encryption.CommonEncryptionProvider;

import com.dorratra.stubs.ems.EmsStandIn;

/**
 * Starts the monitor as TibcoEMSMonitor.startMonitoring does, with the sample settings pointed at two
 * stand-in servers, and reads back what the in-process agent recorded. The controller's passes are
 * run by the test instead of its 30-second thread.
 */
public class TibcoEMSMonitorTest {

	/**
	 * Shared by all tests; value() reads recorded metrics back from it through
	 * debug_retrieveCurrentValues.
	 */
	private static IAgent sAgent;
	/** "ems1" of the sample settings: two queues. */
	private static EmsStandIn sShop;
	/** "other": stopped and started again. */
	private static EmsStandIn sOther;

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@BeforeClass
	public static void startMonitor() throws Exception {
		System.setProperty("com.dorratra.introscope.agentProfile", new File(TibcoEMSMonitorTest.class.getResource("/epagent/test.profile").toURI()).getPath());
		sAgent = AgentShim.getAgent();
		sAgent.debug_setRetrievingValues(true);
		// Five messages of 100 bytes are sent and two are received. That leaves 3 pending and 300
		// pending bytes with 2 delivered, the numbers checked in the queue test.
		sShop = new EmsStandIn(new String[] { "-port", "0", "-name", "shop", "-password", "secret", "-queue", "orders", "-queue", "invoices,MaxMsgs=1000" }).start();
		sShop.send("queue:orders", 5, 100);
		sShop.receive("queue:orders", 2);
		sOther = new EmsStandIn(new String[] { "-port", "0", "-name", "other", "-password", "secret" }).start();

		// The sample settings folder is found relative to the working directory, one level below
		// the project root.
		System.setProperty("Properties", new File(System.getProperty("user.dir"), "../src/main/config/ems").getPath() + File.separator);
		TibcoEMSProperties props = TibcoEMSProperties.getInstance();
		String password = new CommonEncryptionProvider().encrypt("secret");
		props.setProperty("ems.server.list", "ems1,other");
		props.setProperty("ems1.port", String.valueOf(sShop.getPort()));
		props.setProperty("ems1.password", password);
		props.setProperty("other.port", String.valueOf(sOther.getPort()));
		props.setProperty("other.password", password);
		// The loss test's wait relies on this value: it expects the threads of "other" to poll at
		// most 15 seconds apart.
		props.setProperty("other.delaytime", "15");

		// The startup steps in this order: server list, monitoring levels, connections, and
		// finally the threads that use them.
		props.readServerInstances();
		TibcoEMSContext.initializeMonitoringLevel();
		TibcoEMSConnectionManager.getConnectionManager().getEMSConnection();
		TibcoEMSController.getTibcoEMSController().scheduleThreads();
	}

	@Test
	public void queuesReportTheirStatusAndConfiguration() throws Exception {
		String queues = "Tibco EMS Servers|localhost|shop [tcp_//localhost_" + sShop.getPort() + "]|Queues|Static Queues|";
		assertEquals("3", value(queues + "orders|Status:Pending Message Count", "3"));
		assertEquals("300", value(queues + "orders|Status:Pending Message Size", "300"));
		assertEquals("2", value(queues + "orders|Status:Delivered Message Count", "2"));
		// orders was created without MaxMsgs and reports 0; invoices reports the 1000 it was
		// given.
		assertEquals("0", value(queues + "orders|Configuration:Maximum Messages", "0"));
		assertEquals("0", value(queues + "invoices|Status:Pending Message Count", "0"));
		assertEquals("1000", value(queues + "invoices|Configuration:Maximum Messages", "1000"));
		assertEquals("false", value(queues + "invoices|Configuration:Exclusive", "false"));
		// a Full metric at the sample's Recommended level
		assertEquals(null, value(queues + "orders|Status:In Transit Message Count", null));
	}

	@Test
	public void lostConnectionIsReportedUntilTheServerIsBack() throws Exception {
		// The port is kept so the restarted server has the same URL, and so the same metric path.
		int port = sOther.getPort();
		String lastCheck = "Tibco EMS Servers|localhost|other [tcp_//localhost_" + port + "]|Last Check:Agent - EMS Connection Status";
		controllerPass();
		assertEquals("Connected", value(lastCheck, "Connected"));

		sOther.stop();
		// The monitor threads find the server gone at their next poll (at most 15 s away).
		for (long end = System.currentTimeMillis() + 30000; !"Not Connected".equals(value(lastCheck, null)) && System.currentTimeMillis() < end; Thread.sleep(500)) {
			controllerPass();
		}
		assertEquals("Not Connected", value(lastCheck, null));
		// The numeric companion metric is 1 when not connected and 0 when connected.
		assertEquals("1", value(lastCheck + " Value", null));

		sOther = new EmsStandIn(new String[] { "-port", String.valueOf(port), "-name", "other", "-password", "secret" }).start();
		controllerPass();
		assertEquals("Connected", value(lastCheck, null));
		assertEquals("0", value(lastCheck + " Value", null));
	}

	/** A start that ends at its checks (here: no settings file) lets the JVM exit while standard input stays open. */
	@Test
	public void startWithoutSettingsExits() throws Exception {
		File dir = fFolder.getRoot();
		// The child runs on the same class path, with Properties set to the empty temporary
		// folder. Its output goes to out.txt and becomes the failure message. ProcessBuilder gives
		// the child a standard input pipe that the test never closes, so that input stays open.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-DProperties=" + dir + File.separator, TibcoEMSMonitor.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		try {
			// waitFor returns false if the child is still running after 30 seconds.
			boolean exited = process.waitFor(30, TimeUnit.SECONDS);
			assertTrue(new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "UTF-8"), exited);
		} finally {
			// In finally, so a child that did not exit is killed and does not outlive the test.
			process.destroyForcibly();
		}
	}

	/** One pass of the controller's loop. */
	private static void controllerPass() {
		TibcoEMSController.getTibcoEMSController().monitorFailureCounts();
		TibcoEMSMetricReporter.reportLastCheck();
	}

	/** The metric's current value, waiting up to 10 s for the expected one (null: no wait). */
	private static String value(String metric, String expected) throws Exception {
		String value = null;
		// The loop checks first and sleeps 100 ms between reads; a null expected value returns the
		// first read.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
			try {
				ATimeslicedValue[] values = sAgent.debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric(metric));
				// An empty result or a value whose data is absent counts as null.
				value = values.length > 0 && !values[0].dataIsAbsent() ? values[0].getValueAsString() : null;
			} catch (Exception notRecordedYet) {
			}
			if (expected == null || expected.equals(value) || System.currentTimeMillis() > end) {
				return value;
			}
		}
	}
}
