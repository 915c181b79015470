package com.dorratra.introscope.soa.wmbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.soa.wmbroker.util.IWmBrokerAgentConstants;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.stubs.broker.BrokerServerStandIn;
import com.dorratra.util.RecordingChannels;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the monitor against a stand-in broker server with the brokers b1 and b2, with settings that list an
 * unknown client group and IntegrationServer, and reads back what the in-process agent recorded.
 */
public class BrokerServerMonitorTest {

	/**
	 * A Vector, so warnings added by the monitor's threads and read by the tests go through
	 * synchronized methods.
	 */
	private static final List sWarnings = new Vector();
	private static ACommonAgent sAgent;
	private static BrokerServerStandIn sServer;
	private static String sServerNode;

	@BeforeClass
	public static void startMonitor() throws Exception {
		File profile = new File(BrokerServerMonitorTest.class.getResource("/wmbroker/test.profile").toURI());
		// Set before the agent is first obtained, so the agent starts with this profile.
		System.setProperty("com.dorratra.introscope.agentProfile", profile.getPath());
		sAgent = (ACommonAgent) AgentShim.getAgent();
		// Lets debug_retrieveCurrentValues read back what the monitor recorded.
		sAgent.debug_setRetrievingValues(true);
		sServer = BrokerServerStandIn.start(0, "b1", "b2");
		// b1's client shop publishes 3 orders of 1 KB: is:orders on b1, and on b2 through the territory, holds them.
		sServer.publish("b1", "shop", "demo::Order", 3, 1024);
		// The settings are a class-path resource: written here, in the test class path's root, for the stand-in's port.
		File config = new File(profile.getParentFile().getParentFile(), IWmBrokerAgentConstants.configFileName);
		// The settings must exist before main starts the monitor, which reads them.
		config.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(config);
		// The 7000 ms interval is the poll period that the ten-second wait in assertReported is
		// sized for.
		writer.write("wily.webmethods.broker.server.host=localhost\nwily.webmethods.broker.server.port=" + sServer.getPort()
			+ "\nwily.webmethods.broker.server.clientgroup=admin\nwily.webmethods.broker.clientstat.clientGroups=nosuch,IntegrationServer\nwily.webmethods.broker.interval=7000\n");
		writer.close();
		sServerNode = "WebMethods Broker|Broker Server on " + InetAddress.getLocalHost().getCanonicalHostName().toLowerCase() + " at " + sServer.getPort() + "|";
		BrokerServerMonitor.main(sAgent, RecordingChannels.feedback(sWarnings));
	}

	@Test
	public void eachBrokerReportsItsStatisticsTerritoryDocumentTypesAndClientGroups() throws Exception {
		// Three clients on b1: shop, is:orders and the monitor's admin client.
		assertReported("Brokers|b1", ":Number of Clients", "3", ":Total Documents Published by Clients", "3", "|Retry Queue:Max Events", "1000",
			"|Territory Stats|territory1|Events:Number Forwarded", "3", "|Document Types|demo_Order:Number of Events Published", "3",
			"|Client Groups|apps:Number of Events Published", "3");
		assertReported("Brokers|b2", ":Total Documents Published by Clients", "0", ":Total Documents Delivered by Clients", "3",
			"|Territory Stats|territory1|Events:Number Received", "3", "|Document Types|demo_Order:Number of Forwards Received", "3",
			"|Client Groups|IntegrationServer:Number of Events Delivered", "3");
	}

	@Test
	public void storageSessionsReportTheirSizesAndFiles() throws Exception {
		// 16 KB and 1 KB per client: shop and is:orders on each broker, and the monitor's admin client on each
		assertReported("Utilization|Storage Statistics|Configuration", ":Current KB in Use", "22", ":Max Transaction (KB)", "8192",
			":Session URL", "file:/var/opt/broker-standin/default/BrokerConfig.qs", "|File Statistics|BrokerConfig.qs.stor:Current KB Reserved", "64",
			"|File Statistics|BrokerConfig.qs.stor:File", "/var/opt/broker-standin/default/BrokerConfig.qs.stor");
	}

	@Test
	public void onlyTheListedClientGroupsReportClientsAndAnUnknownOneIsWarnedAndSkipped() throws Exception {
		for (String broker : new String[] { "b1", "b2" }) {
			assertReported("Brokers|" + broker + "|Client Groups|IntegrationServer|Clients|is_orders", "|Events:Delivered", "3", "|Session:Last Connect", "1");
			assertTrue(sWarnings.toString(), sWarnings.toString().contains("Client Group 'nosuch' is not found on the Broker \"" + broker + "@"));
			// The group apps is not listed in the settings, so its clients are never recorded. No
			// values at all means the metric was never created.
			assertEquals(0, values("Brokers|" + broker + "|Client Groups|apps|Clients|shop|Events:Published").length);
		}
	}

	@Test
	public void countsFollowTheDocumentsTheServerHandles() throws Exception {
		// An empty node makes each name a full path under the server node. Retrieving the 3
		// documents of 1 KB takes Data from 70 KB to 67 KB.
		assertReported("", "Brokers|b2|Client Groups|IntegrationServer|Clients|is_orders|Queue:Length", "3", "Utilization|Storage Statistics|Data:Current KB in Use", "70");
		sServer.retrieve("b2", "is:orders");
		assertReported("", "Brokers|b2|Client Groups|IntegrationServer|Clients|is_orders|Queue:Length", "0",
			"Brokers|b2|Client Groups|IntegrationServer|Clients|is_orders|Events:Retrieved", "3", "Utilization|Storage Statistics|Data:Current KB in Use", "67");
	}

	@Test
	public void territoryStatsAddUpTheLinksToEveryOtherBroker() throws Exception {
		// A separate server, so its territory counts leave the shared server's metrics unchanged.
		BrokerServerStandIn server = BrokerServerStandIn.start(0, "t1", "t2", "t3");
		try {
			// t1 forwards the 3 orders to t2 and to t3; t2 receives them from t1 and nothing from t3, its last link.
			server.publish("t1", "shop", "demo::Order", 3, 1024);
			for (String broker : new String[] { "t1", "t2" }) {
				// The statistics are reported once, directly, so there is no waiting on a polling
				// interval.
				BrokerAdminClient client = new BrokerAdminClient("localhost:" + server.getPort(), broker, null, "admin", "test", new BrokerConnectionDescriptor());
				new BrokerStatisticsMonitor().reportBrokerStatistics(sAgent, client);
				client.destroy();
			}
			// This node names the host as localhost, not the canonical host name used for the
			// shared server.
			String territory = "WebMethods Broker|Broker Server on localhost at " + server.getPort() + "|Brokers|%s|Territory Stats|territory1|";
			// t1 forwards 3 orders on each of its two links, t2 and t3, so the total is 6.
			assertEquals("6", values(String.format(territory, "t1") + "Events:Number Forwarded", "")[0].getValueAsString());
			assertEquals("3", values(String.format(territory, "t2") + "Events:Number Received", "")[0].getValueAsString());
		} finally {
			server.close();
		}
	}

	/** The values the agent holds for the metric under the server's node; none for a metric never recorded. */
	private static ATimeslicedValue[] values(String metric) throws Exception {
		return values(metric, sServerNode);
	}

	private static ATimeslicedValue[] values(String metric, String node) throws Exception {
		try {
			// A metric that was never recorded throws MetricNotFoundException, which is answered
			// with no values.
			return sAgent.debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric(node + metric));
		} catch (MetricNotFoundException e) {
			return new ATimeslicedValue[0];
		}
	}

	/** Waits, up to ten seconds each (the monitor polls every seven), until every metric under the node shows its value. */
	private static void assertReported(String node, String... metricsAndValues) throws Exception {
		for (int i = 0; i < metricsAndValues.length; i += 2) {
			String metric = node + metricsAndValues[i];
			String value = null;
			// Polls every 100 ms until the value matches or ten seconds pass. The value stays null
			// if nothing is reported, so the assertion then names the metric.
			for (long end = System.currentTimeMillis() + 10000; !metricsAndValues[i + 1].equals(value) && System.currentTimeMillis() < end; Thread.sleep(100)) {
				ATimeslicedValue[] values = values(metric);
				// A timeslice with absent data does not count as reported.
				if (values.length > 0 && !values[0].dataIsAbsent()) {
					value = values[0].getValueAsString();
				}
			}
			assertEquals(metric, metricsAndValues[i + 1], value);
		}
	}
}
