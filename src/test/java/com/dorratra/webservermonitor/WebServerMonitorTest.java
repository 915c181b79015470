/*
 * Gets one in-process agent, starts a local HTTP server on a free port serving status pages for
 * three server types, picks a port where nothing answers, and starts the monitor engine on a
 * config listing all four. Each metric test polls the agent until its values appear. Two more
 * tests run auto-discovery against the same ports and the config converter on old type names, each
 * on its own temp file.
 */
package com.dorratra.webservermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.autodiscoveryengine.AutoDiscoveryEngine;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the monitor engine on a config file naming an Apache, an IIS and a Sun-ONE status page served
 * here, and a port where nothing answers; reads back what the in-process agent recorded.
 */
public class WebServerMonitorTest {

	/**
	 * Set once in startEngine and read by every test.
	 */
	private static ACommonAgent sAgent;
	private static HttpServer sServer;
	private static int sDeadPort;

	@BeforeClass
	public static void startEngine() throws Exception {
		System.setProperty("com.dorratra.introscope.agentProfile", new File(WebServerMonitorTest.class.getResource("/webserver/test.profile").toURI()).getPath());
		sAgent = (ACommonAgent) AgentShim.getAgent();
		sAgent.debug_setRetrievingValues(true);
		// Port 0 lets the system pick a free port, read back later through getAddress; 10 is the
		// connection backlog.
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		// Each page's counters grow by a fixed step each time it is served.
		serve("/server-status", "Apache/2.4", "Total Accesses: %d\nTotal kBytes: %d\nCPULoad: 1.5\nBusyWorkers: 3\nIdleWorkers: 5\nScoreboard: __WWK...\n", 3, 2);
		// GET requests grow by 5 and bytes sent by 700 on each fetch; "x" is not a number.
		serve("/iisperfstats", "Microsoft-IIS/6.0", "Query=iisperfstats\nTotalGetRequests=%d\nTotalBytesSent=%d\nCurrentConnections=4\nFileCacheHits=x\n", 5, 700);
		// The format has no slot for the second step of 0, so it is ignored; "%%" prints a literal
		// percent sign.
		serve("/.perf", "Sun-ONE-Web-Server/6.1", "Current/Peak/Limit Queue Length 2/9/128\nHit Ratio 40/50 (80.00%%)\nTotal number of requests: %d\nRequest processing time: 0.25 seconds\n", 6, 0);
		// Discovery asks for another path; the server tells its type there too.
		serve("/", "Apache/2.4", "", 0, 0);
		sServer.start();
		// A port bound and released at once is very likely to have nothing listening, so
		// connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		sDeadPort = socket.getLocalPort();
		socket.close();
		String url = "http://127.0.0.1:" + sServer.getAddress().getPort();
		File config = File.createTempFile("WebServerConfig", ".xml");
		config.deleteOnExit();
		write(config, "<WebServers>\n" + server("Apache", url, "A") + server("Microsoft-IIS:6:0", url, "I") + server("Sun-ONE", url, "S")
			+ server("Apache", "http://127.0.0.1:" + sDeadPort, "Down") + "</WebServers>\n");
		// The engine keeps running for the whole class; the tests only wait for what it records.
		new WebServerMonitorEngine(config.getPath(), null, 1);
	}

	@Test
	public void apacheStatusPageGivesWorkersLoadAndCountsPerInterval() throws Exception {
		// Each fetch adds 3 to Total Accesses and 2 to Total kBytes, so an interval shows 3
		// requests and 2 × 1024 = 2048 bytes; CPULoad 1.5 shows as 2.
		assertReported("Monitored Servers|Apache Web Servers|Apache|A|", "Performance:Current Number Of Busy Workers", "3", "Performance:Current Number Of Idle Workers", "5",
			"Performance:Current Percentage CPU Load", "2", "Performance:Requests Per Interval", "3", "Performance:Bytes Transferred Per Interval", "2048",
			"Availability:Availability Status", "1", "Info:ServerVersion", "Apache/2.4");
	}

	@Test
	public void scoreboardGivesThePercentageOfEachState() throws Exception {
		// "__WWK..." has 8 slots: 2 waiting, 2 sending, 1 keep-alive, 3 open; percentages are cut.
		assertReported("Monitored Servers|Apache Web Servers|Apache|A|Performance|Current Status of Worker Processes/Threads (%):", "Waiting for Connection", "25",
			"Sending Reply", "25", "Keepalive (read)", "12", "Open slot with no current process", "37", "Reading Request", "0");
	}

	@Test
	public void iisTotalsGiveDeltasAndOtherCountersTheirValue() throws Exception {
		// The type "Microsoft-IIS:6:0" puts "6.0" into the node path; totals become per-interval
		// deltas, while CurrentConnections keeps its value.
		assertReported("Monitored Servers|Microsoft-IIS Web Servers|6.0|I|Performance|", "Requests:GetRequests Per Interval", "5", "I/O:BytesSent Per Interval", "700",
			"Connections:CurrentConnections", "4");
	}

	@Test
	public void sunOnePerfPageGivesQueueCacheAndRequestFigures() throws Exception {
		// "2/9/128" gives peak 9; "40/50 (80.00%)" gives 80 percent over 50 lookups; 0.25 seconds
		// shows as 250 ms; requests rise by 6 per fetch.
		assertReported("Monitored Servers|Sun-ONE Web Servers|Sun-ONE|S|Performance", "|Connection Queue:Peak Queue Length", "9", "|Cache Info:Cache Hit Percentage", "80",
			"|Cache Info:Number of Cache Lookups", "50", ":Requests Per Interval", "6", ":Average Response Time (ms)", "250");
	}

	@Test
	public void serverThatDoesNotAnswerIsReportedUnavailable() throws Exception {
		// An answering Apache shows 1; the refused port shows 0.
		assertReported("Monitored Servers|Apache Web Servers|Apache|Down|", "Availability:Availability Status", "0");
	}

	@Test
	public void discoveryAppendsTheServersFoundAtTheListedPorts() throws Exception {
		File discovery = File.createTempFile("DiscoveryConfig", ".xml");
		File config = File.createTempFile("WebServerConfig", ".xml");
		discovery.deleteOnExit();
		config.deleteOnExit();
		// Scans the live and dead ports for Sun-ONE and Apache. Only the live port answers, with
		// an Apache header, so one Apache entry is expected, written with "localhost".
		write(discovery, "<Discovery><Host Address=\"127.0.0.1\"/><Port Number=\"" + sServer.getAddress().getPort() + "\"/><Port Number=\"" + sDeadPort
			+ "\"/><ServerType Type=\"Sun-ONE\"/><ServerType Type=\"Apache\"/></Discovery>");
		write(config, "<WebServers>\n</WebServers>\n");
		AutoDiscoveryEngine engine = new AutoDiscoveryEngine(discovery.getPath(), config.getPath(), Boolean.TRUE);
		// Waits at most 20 seconds for discovery before reading the file.
		engine.join(20000);
		String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		assertTrue(text, text.contains("<WebServer Type=\"Apache\" Enabled=\"true\" ServerURL=\"http://localhost:" + sServer.getAddress().getPort() + "\""));
		assertFalse(text, text.contains(":" + sDeadPort));
		assertFalse(text, text.contains("Sun-ONE"));
	}

	@Test
	public void converterRewritesOldServerTypes() throws Exception {
		File config = File.createTempFile("WebServerConfig", ".xml");
		config.deleteOnExit();
		write(config, "<WebServers>" + server("Apache/2.2.3", "http://a", "a") + server("IBM_HTTP_Server/6.1", "http://b", "b")
			+ server("Netscape-Enterprise/6.0", "http://c", "c") + server("Microsoft-IIS", "http://d", "d") + "</WebServers>");
		// Feeds two lines to standard input, "n" and then the config path, for the converter to
		// read.
		System.setIn(new ByteArrayInputStream(("n\n" + config.getPath() + "\n").getBytes("UTF-8")));
		UpdateMonitorConfig.main(new String[0]);
		String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// Old types map as follows: "Apache/2.2.3" to "Apache", IBM to "Apache:IBM_HTTP_SERVER",
		// Netscape to "Sun-ONE:Netscape-Enterprise", and "Microsoft-IIS" stays unchanged.
		assertTrue(text, text.contains("Type=\"Apache\""));
		assertTrue(text, text.contains("Type=\"Apache:IBM_HTTP_SERVER\""));
		assertTrue(text, text.contains("Type=\"Sun-ONE:Netscape-Enterprise\""));
		assertTrue(text, text.contains("Type=\"Microsoft-IIS\""));
	}

	private static String server(String type, String url, String name) {
		return "<WebServer Type=\"" + type + "\" Enabled=\"true\" ServerURL=\"" + url + "\" DisplayName=\"" + name + "\" RefreshFrequencyInSeconds=\"1\"/>\n";
	}

	/**
	 * The handler counts requests to its path; the nth response formats n × step1 and n × step2
	 * into the page, so the totals rise by fixed steps.
	 */
	private static void serve(String path, final String serverHeader, final String page, final int step1, final int step2) {
		sServer.createContext(path, new HttpHandler() {
			private int fServed;

			public void handle(HttpExchange exchange) throws java.io.IOException {
				fServed++;
				byte[] body = String.format(page, fServed * step1, fServed * step2).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Server", serverHeader);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
	}

	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/** Waits, up to ten seconds each, until every metric under the node shows its value. */
	private static void assertReported(String node, String... metricsAndValues) throws Exception {
		// Arguments come in pairs: a metric suffix, then its expected value.
		for (int i = 0; i < metricsAndValues.length; i += 2) {
			String metric = node + metricsAndValues[i];
			String value = null;
			// Rereads every 100 ms until the value matches or ten seconds pass; lookups that fail
			// before the metric exists are retried.
			for (long end = System.currentTimeMillis() + 10000; !metricsAndValues[i + 1].equals(value) && System.currentTimeMillis() < end; Thread.sleep(100)) {
				try {
					ATimeslicedValue[] values = sAgent.debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric(metric));
					if (values.length > 0 && !values[0].dataIsAbsent())
						value = values[0].getValueAsString();
				} catch (Exception notYetThere) {
				}
			}
			// Reports the last value seen, or null if none ever appeared.
			assertEquals(metric, metricsAndValues[i + 1], value);
		}
	}
}
