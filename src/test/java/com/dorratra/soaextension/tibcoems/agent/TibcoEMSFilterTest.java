/*
 * Tests two parts of TibcoEMSFilter. The first starts an EmsStandIn with queues, topics and
 * routes, and sets filter settings under the server prefix "f" in the TibcoEMSProperties
 * singleton. It copies those settings into a TibcoEMSServerInstance with getProperties("f"), then
 * runs every name reported by a TibjmsAdmin connection through the matching filter. The second
 * writes a MonitoringLevel.xml, loads it with TibcoEMSContext.initializeMonitoringLevel, and asks
 * shouldReportMetric about metrics at several levels. Settings put into the singleton remain for
 * later tests in the same JVM.
 */
package com.dorratra.soaextension.tibcoems.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;

import com.dorratra.stubs.ems.EmsStandIn;

/**
 * The name filters of a server's settings, and the monitoring levels from MonitoringLevel.xml.
 */
public class TibcoEMSFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EmsStandIn ems;

	@After
	public void stopServer() throws Exception {
		if (ems != null) {
			ems.stop();
		}
	}

	/** Queues are matched by the queue regex, topics by the topic regex, routes by the route regex. */
	@Test
	public void namesMustMatchTheirOwnRegexWhole() throws Exception {
		ems = new EmsStandIn(new String[] { "-port", "0", "-queue", "orders", "-queue", "orders.eu", "-queue", "invoices",
				"-topic", "news", "-topic", "orders", "-route", "east,URL=tcp://localhost:1", "-route", "west,URL=tcp://localhost:1" })
				.start();
		TibcoEMSProperties props = TibcoEMSProperties.getInstance();
		// "orders.*" matches "orders" and "orders.eu" but not "invoices". The topic named "orders"
		// is judged by the topic regex "n.*" and is left out, although the queue regex would have
		// kept it.
		props.setProperty("f.queue.filter.includeonly.regex", "orders.*");
		props.setProperty("f.topic.filter.includeonly.regex", "n.*");
		props.setProperty("f.monitor.routes", "true");
		props.setProperty("f.route.filter.includeonly.regex", "east");
		TibcoEMSServerInstance server = new TibcoEMSServerInstance();
		// Called after the settings are set, so the instance takes the "f" filters.
		server.getProperties("f");
		TibjmsAdmin admin = new TibjmsAdmin("tcp://localhost:" + ems.getPort(), "admin", "");

		Map<String, Boolean> included = new HashMap<String, Boolean>();
		for (DestinationInfo queue : admin.getQueues()) {
			// Keys carry the kind, so the queue and the topic both named orders stay separate
			// entries.
			included.put("queue " + queue.getName(), TibcoEMSFilter.applyRegexFilterOnDestination(queue, server));
		}
		for (DestinationInfo topic : admin.getTopics()) {
			included.put("topic " + topic.getName(), TibcoEMSFilter.applyRegexFilterOnDestination(topic, server));
		}
		for (RouteInfo route : admin.getRoutes()) {
			// Routes go through a different method from destinations, and route monitoring is
			// turned on above.
			included.put("route " + route.getName(), TibcoEMSFilter.applyRegexOnOptionalComponents(route, server));
		}
		admin.close();
		Map<String, Boolean> expected = new HashMap<String, Boolean>();
		expected.put("queue orders", true);
		expected.put("queue orders.eu", true);
		expected.put("queue invoices", false);
		expected.put("topic news", true);
		expected.put("topic orders", false);
		expected.put("route east", true);
		expected.put("route west", false);
		// One map comparison reports every name whose result differs, not just the first.
		assertEquals(expected, included);
	}

	/**
	 * A metric the file lists is reported up to its level (Recommended leaves out Full, Minimum keeps
	 * only Minimum); a metric the file leaves out is not reported at all.
	 */
	@Test
	public void monitoringLevelsComeFromTheFile() throws Exception {
		FileWriter xml = new FileWriter(new File(tmp.getRoot(), "MonitoringLevel.xml"));
		// The group name "topic" is lowercase, and Subscriber Count has no level attribute; the
		// test still expects it to be reported at the Minimum level.
		xml.write("<Levels><MetricGroup name=\"Queue\"><Metric level=\"Full\">Pending Message Count</Metric>"
				+ "<Metric level=\"Minimum\">Receiver Count</Metric></MetricGroup>"
				+ "<MetricGroup name=\"topic\"><Metric>Subscriber Count</Metric></MetricGroup>"
				+ "<MetricGroup name=\"Server\"><Metric level=\"Recommended\">Queue Count</Metric></MetricGroup></Levels>");
		xml.close();
		// The previous value of Properties is kept and put back in finally, so only the load call
		// below sees the temporary folder.
		String before = System.getProperty("Properties");
		System.setProperty("Properties", tmp.getRoot().getPath() + File.separator);
		try {
			TibcoEMSContext.initializeMonitoringLevel();
		} finally {
			if (before == null) {
				System.clearProperty("Properties");
			} else {
				System.setProperty("Properties", before);
			}
		}

		assertFalse(reported(TibcoEMSContext.getQueueStatusMetrics(), "Pending Message Count", "Recommended"));
		assertTrue(reported(TibcoEMSContext.getQueueStatusMetrics(), "Pending Message Count", "Full"));
		assertTrue(reported(TibcoEMSContext.getQueueStatusMetrics(), "Receiver Count", "Minimum"));
		// Delivered Message Count is missing from the file, so it is not reported even at Full.
		assertFalse(reported(TibcoEMSContext.getQueueStatusMetrics(), "Delivered Message Count", "Full"));
		assertTrue(reported(TibcoEMSContext.getTopicStatusMetrics(), "Subscriber Count", "Minimum"));
		assertFalse(reported(TibcoEMSContext.getServerStatusMetrics(), "Queue Count", "Minimum"));
		assertTrue(reported(TibcoEMSContext.getServerStatusMetrics(), "Queue Count", "Recommended"));
	}

	private static boolean reported(Map metrics, String name, String level) {
		TibcoEMSMetricInfo info = (TibcoEMSMetricInfo) metrics.get(name);
		// The arguments are the metric's visibility, the level asked for, and the level the metric
		// got from the file.
		return TibcoEMSFilter.shouldReportMetric(info.getVisibility(), level, info.getMonitoringLevel());
	}
}
