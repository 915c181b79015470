package com.dorratra.snmpcollector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.SimpleLayout;
import com.dorratra.org.apache.log4j.WriterAppender;
import com.dorratra.snmpcollector.config.SnmpCollectorConfig;
import com.dorratra.snmpcollector.config.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Polls a small SNMP v1 agent in this JVM (snmp4j answering GET and GETNEXT from a sorted map): the
 * system uptime and a two-row interface table, named by ifDescr.
 */
public class SNMPCollectorTest {

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private final ByteArrayOutputStream fOut = new ByteArrayOutputStream();
	private PrintStream fStdout;
	private Snmp fAgent;
	private int fPort;

	/** The whole plugin path: configuration files read by Castor, one worker, lines on the plugin's stream. */
	@Test
	public void pluginReportsScalarAndTableRows() throws Exception {
		// The argument is the path of the collector configuration; the row filter ".*" keeps both
		// interface rows.
		final String[] args = { writeConfig("127.0.0.1", ".*").getPath() };
		// Read after @Before has redirected System.out, so this is the stream over fOut and the
		// plugin's lines land where await looks.
		final PrintStream out = System.out;
		Thread plugin = new Thread() {
			public void run() {
				try {
					SNMPCollector.main(args, out);
				} catch (Exception e) {}
			}
		};
		// A daemon thread does not keep the JVM alive, and exceptions from main are swallowed, so
		// a plugin that keeps running or fails does not hang or break the test run; only the
		// output checks decide.
		plugin.setDaemon(true);
		plugin.start();
		// Waits for the eth0 Bytes In line, then checks the other lines against the same captured
		// text.
		String lines = await(fOut, "|eth0:Bytes In\" value=\"200\" />");
		// The agent holds TimeTicks(4200), in hundredths of a second, so 42 seconds, which the
		// collector prints as "0:00:42.00".
		assertTrue(lines, lines.contains("<metric type=\"StringEvent\" name=\"SNMP|127.0.0.1:Uptime\" value=\"0:00:42.00\" />"));
		assertTrue(lines, lines.contains("<metric type=\"StringEvent\" name=\"SNMP|127.0.0.1|Interfaces|lo:Name\" value=\"lo\" />"));
		assertTrue(lines, lines.contains("<metric type=\"LongCounter\" name=\"SNMP|127.0.0.1|Interfaces|lo:Bytes In\" value=\"100\" />"));
	}

	/** Only rows whose identifier matches one of the filter's expressions are reported. */
	@Test
	public void rowFilterKeepsMatchingRows() throws Exception {
		// The filter holds two expressions split at the comma: "eth0" matches "e.*", while "lo"
		// matches neither "e.*" nor "x".
		new CollectionWorker(agentConfig("127.0.0.1", "e.*,x"), false, "SNMP");
		String lines = await(fOut, "|eth0:Bytes In\" value=\"200\" />");
		assertFalse(lines, lines.contains("|lo:"));
	}

	/** The dense-table form that the system property selects reads the same rows. */
	@Test
	public void denseTableFormReadsEveryRow() throws Exception {
		// Set before the worker is built, and cleared in finally so the other tests use the
		// default table form.
		System.setProperty("com.dorratra.snmpcollector.useLinuxWorkaround", "");
		try {
			new CollectionWorker(agentConfig("127.0.0.1", ".*"), false, "SNMP");
			String lines = await(fOut, "|eth0:Bytes In\" value=\"200\" />");
			assertTrue(lines, lines.contains("|lo:Bytes In\" value=\"100\" />"));
		} finally {
			System.clearProperty("com.dorratra.snmpcollector.useLinuxWorkaround");
		}
	}

	/** An agent that cannot be reached is logged; the worker reports nothing and keeps running. */
	@Test
	public void unreachableAgentIsLogged() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// Log lines are captured by adding a WriterAppender to the worker's named logger, and it
		// is removed in finally so it does not collect output from later tests.
		Logger.getLogger("SNMPCollector-collectionWorker").addAppender(appender);
		try {
			// The .invalid top-level domain is reserved and never resolves, so every poll of this
			// host fails.
			CollectionWorker worker = new CollectionWorker(agentConfig("no-such-host.invalid", ".*"), false, "SNMP");
			await(log, "Error while collecting data from host=no-such-host.invalid");
			assertTrue(worker.isAlive());
			assertFalse(fOut.toString().contains("<metric"));
		} finally {
			Logger.getLogger("SNMPCollector-collectionWorker").removeAppender(appender);
		}
	}

	/** A cycle that fails, here on a protocol other than v1, still closes the UDP transport it opened. */
	@Test
	public void failedCycleClosesItsTransport() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger("SNMPCollector-collectionWorker").addAppender(appender);
		try {
			// Snapshot of the live threads taken before the worker exists, so newListener only
			// counts transport threads started by this worker.
			Set before = new HashSet(Thread.getAllStackTraces().keySet());
			SnmpCollectorConfig.SnmpAgentConfig config = agentConfig("127.0.0.1", ".*");
			// Only the protocol is changed after parsing, so the rest of the config is valid and
			// the cycle fails at the version check.
			config.setProtocol("v2c");
			new CollectionWorker(config, false, "SNMP");
			await(log, "Only SNMP v1 is supported");
			Thread listener = newListener(before);
			// Polls for up to 5 seconds, because a transport's listening thread may end only some
			// time after the transport is closed.
			for (long end = System.currentTimeMillis() + 5000; listener != null && System.currentTimeMillis() < end; listener = newListener(before)) {
				Thread.sleep(50);
			}
			// On failure the message names the thread that is still running.
			assertNull(String.valueOf(listener), listener);
		} finally {
			Logger.getLogger("SNMPCollector-collectionWorker").removeAppender(appender);
		}
	}

	@Before
	public void startAgent() throws Exception {
		// A TreeMap keeps the OIDs in order, which GETNEXT needs: higherEntry returns the next OID
		// after the one asked for.
		final TreeMap values = new TreeMap();
		values.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(4200));
		values.put(new OID("1.3.6.1.2.1.2.2.1.2.1"), new OctetString("lo"));
		values.put(new OID("1.3.6.1.2.1.2.2.1.2.2"), new OctetString("eth0"));
		values.put(new OID("1.3.6.1.2.1.2.2.1.10.1"), new Counter32(100));
		values.put(new OID("1.3.6.1.2.1.2.2.1.10.2"), new Counter32(200));
		// An entry after the interface table, so a GETNEXT past the last ifInOctets row returns an
		// OID outside the table rather than an error.
		values.put(new OID("1.3.6.1.2.1.4.1.0"), new Integer32(2));
		// Binding to port 0 makes the system pick a free port; the socket is closed so the agent
		// can take the port, and the number is also written into the configuration.
		DatagramSocket free = new DatagramSocket();
		fPort = free.getLocalPort();
		free.close();
		fAgent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + fPort)));
		fAgent.addCommandResponder(new CommandResponder() {
			public void processPdu(CommandResponderEvent event) {
				PDU request = event.getPDU();
				// The reply starts as a clone of the request, so it keeps the request's id and
				// bindings and only the type and values change.
				PDU response = (PDU) request.clone();
				response.setType(PDU.RESPONSE);
				for (int i = 0; i < request.size(); i++) {
					OID oid = request.get(i).getOid();
					// GETNEXT takes the first strictly greater OID, so asking for
					// 1.3.6.1.2.1.2.2.1.2 returns 1.3.6.1.2.1.2.2.1.2.1 = "lo". GET answers only
					// an exact key, because ceilingEntry on a key the map contains returns that
					// same key.
					Map.Entry entry = (request.getType() == PDU.GETNEXT) ? values.higherEntry(oid)
						: (values.containsKey(oid) ? values.ceilingEntry(oid) : null);
					if (entry == null) {
						// On a miss, any values already filled in are dropped: the reply is a
						// fresh clone of the request with noSuchName and the 1-based index of the
						// failing binding, the v1 way of answering.
						response = (PDU) request.clone();
						response.setType(PDU.RESPONSE);
						response.setErrorStatus(PDU.noSuchName);
						response.setErrorIndex(i + 1);
						break;
					}
					response.set(i, new VariableBinding((OID) entry.getKey(), (org.snmp4j.smi.Variable) entry.getValue()));
				}
				try {
					event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
						event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
						event.getStateReference(), new StatusInformation());
				} catch (Exception e) {
					// processPdu cannot throw checked exceptions, so a failure to send the reply
					// is rethrown unchecked.
					throw new RuntimeException(e);
				}
			}
		});
		fAgent.listen();
		fStdout = System.out;
		// Autoflush is on, so each printed line reaches fOut at once and await can see it.
		System.setOut(new PrintStream(fOut, true));
	}

	@After
	public void stopAgent() throws Exception {
		System.setOut(fStdout);
		fAgent.close();
	}

	/** A collector configuration and its collection definition, polled once an hour. */
	private File writeConfig(String host, String rowFilter) throws Exception {
		File definition = fFolder.newFile();
		// The definition has one scalar, the uptime as a StringEvent, and one table keyed by the
		// ifDescr column with two columns, Name and Bytes In.
		Files.write(definition.toPath(), ("<snmp-collection-def><scalar-def><oid>1.3.6.1.2.1.1.3.0</oid>"
			+ "<report-metric-as>Uptime</report-metric-as><report-metric-type-as>StringEvent</report-metric-type-as></scalar-def>"
			+ "<table-def><report-metric-as>Interfaces</report-metric-as><row-filter>" + rowFilter + "</row-filter>"
			+ "<identifier-oid><oid>1.3.6.1.2.1.2.2.1.2</oid></identifier-oid>"
			+ column("1.3.6.1.2.1.2.2.1.2", "Name", "StringEvent") + column("1.3.6.1.2.1.2.2.1.10", "Bytes In", "LongCounter")
			+ "</table-def></snmp-collection-def>").getBytes("UTF-8"));
		File config = fFolder.newFile();
		// With a frequency of 3600 seconds, each test sees only the collector's first cycle within
		// its waits.
		Files.write(config.toPath(), ("<snmp-collector-config><root-node>SNMP</root-node><snmp-collection-def-reference>"
			+ "<name>mib2</name><definition-file>" + definition.getPath() + "</definition-file></snmp-collection-def-reference>"
			+ "<snmp-agent-config port=\"" + fPort + "\" frequency=\"3600\"><host>" + host + "</host><protocol>v1</protocol>"
			+ "<community-string>public</community-string><snmp-collection><snmp-collection-def-name>mib2</snmp-collection-def-name>"
			+ "</snmp-collection></snmp-agent-config></snmp-collector-config>").getBytes("UTF-8"));
		return config;
	}

	private static String column(String oid, String name, String type) {
		return "<table-column-def><oid>" + oid + "</oid><report-metric-as>" + name + "</report-metric-as><report-metric-type-as>"
			+ type + "</report-metric-type-as></table-column-def>";
	}

	private SnmpCollectorConfig.SnmpAgentConfig agentConfig(String host, String rowFilter) throws Exception {
		// Parses the written configuration and keeps its first and only agent config.
		return new XMLParser().parseConfigXML(writeConfig(host, rowFilter)).getSnmpAgentConfig()[0];
	}

	/** Waits up to 20 seconds for the text to show in the output, and returns the output. */
	private static String await(Object output, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The output is either the ByteArrayOutputStream or a StringWriter; both give their text
		// through toString.
		while (!output.toString().contains(text) && (System.currentTimeMillis() < end)) {
			Thread.sleep(50);
		}
		// If the text never shows, the assertion fails with the whole output as its message.
		assertTrue(output.toString(), output.toString().contains(text));
		return output.toString();
	}

	/** A transport's listening thread started since the snapshot and still alive, or null. */
	private static Thread newListener(Set before) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Thread names starting "DefaultUDPTransportMapping_" mark listening threads of snmp4j
			// UDP transports.
			if (!before.contains(thread) && thread.getName().startsWith("DefaultUDPTransportMapping_")) {
				return thread;
			}
		}
		return null;
	}
}
