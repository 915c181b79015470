/*
 * Runs discovery on its own thread, which the constructor starts. run parses the discovery file,
 * builds one matcher for each supported ServerType element, and then tries every Host against
 * every Port element with those matchers, in file order. The first matcher that answers "true" for
 * a host and port is reported and ends the search for that pair. A parse failure stops the whole
 * run, while a probe failure skips only one pair.
 */
package com.dorratra.autodiscoveryengine;

import com.dorratra.autodiscoveryengine.fingerprintmatchers.ApacheMatcher;
import com.dorratra.autodiscoveryengine.fingerprintmatchers.IISMatcher;
import com.dorratra.autodiscoveryengine.fingerprintmatchers.SunOneMatcher;
import com.dorratra.webservermonitor.GlobalConstants;
import com.dorratra.webservermonitor.IntroscopeMetricReporter;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Probes, once, every port of every host listed in the discovery config file with the matchers of
 * the listed server types. A server found is appended to the web server config file (its Enabled
 * attribute set to autoMonitor) and reported under "Discovered Servers". The file's form:
 * <pre>
 * &lt;Discovery&gt;
 *     &lt;Host Address="127.0.0.1"/&gt;
 *     &lt;Port Number="80"/&gt;
 *     &lt;Port Number="443" Protocol="SSL|TLS" Mode="Permissive|Non-Permissive"/&gt;
 *     &lt;ServerType Type="Apache|Apache:&lt;variant&gt;|Microsoft-IIS[:v]|Sun-ONE[:v]"/&gt;
 * &lt;/Discovery&gt;
 * </pre>
 * A port with a Protocol attribute is probed over https, in that trust mode.
 */
public class AutoDiscoveryEngine extends Thread {

	private String fDiscoveryConfigFile;
	/**
	 * Shared by every matcher created in run, so all of them write to the same output file with
	 * the same Enabled value.
	 */
	private Properties fMatcherProperties = new Properties();

	public AutoDiscoveryEngine(String discoveryConfigFile, String webServerConfigFile, Boolean autoMonitor) {
		fDiscoveryConfigFile = discoveryConfigFile;
		fMatcherProperties.setProperty("outputFile", webServerConfigFile);
		fMatcherProperties.setProperty("enabled", autoMonitor.toString());
		// The thread starts here, so both fields must be set first; a null autoMonitor fails
		// above, before any thread exists.
		start();
	}

	public void run() {
		Element config;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Outside general and parameter entities are not loaded while the discovery file is
			// parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			config = factory.newDocumentBuilder().parse(new File(fDiscoveryConfigFile)).getDocumentElement();
		} catch (Throwable t) {
			IntroscopeLogger.getLogger().error("Error parsing discovery configuration file " + fDiscoveryConfigFile + ". No discovery done.", t);
			return;
		}
		IntroscopeLogger.getLogger().info("Starting auto discovery...");
		ArrayList matchers = new ArrayList();
		NodeList types = config.getElementsByTagName("ServerType");
		for (int i = 0; i < types.getLength(); i++) {
			IFingerPrintMatcher matcher = createMatcher(((Element) types.item(i)).getAttribute("Type"));
			if (matcher != null) {
				matcher.setProperties(fMatcherProperties);
				matchers.add(matcher);
			}
		}
		// Counts host and port pairs, not matchers: the break below allows at most one find per
		// pair.
		int found = 0;
		NodeList hosts = config.getElementsByTagName("Host");
		NodeList ports = config.getElementsByTagName("Port");
		for (int h = 0; h < hosts.getLength(); h++) {
			String host = ((Element) hosts.item(h)).getAttribute("Address");
			for (int p = 0; p < ports.getLength(); p++) {
				Element portElement = (Element) ports.item(p);
				boolean secure = portElement.hasAttribute("Protocol");
				// Missing attributes read as empty strings, so e.g. Mode="Permissive"
				// Protocol="SSL" gives "permissivessl", and a port with neither attribute gives
				// "".
				String mode = (portElement.getAttribute("Mode") + portElement.getAttribute("Protocol")).toLowerCase();
				try {
					// The host is resolved once per port, inside the try, so an unresolvable host
					// logs one warning for each Port element and the loops go on.
					InetAddress address = InetAddress.getByName(host);
					// A missing or non-numeric Number attribute throws here and skips only this
					// port.
					int port = Integer.parseInt(portElement.getAttribute("Number"));
					for (int m = 0; m < matchers.size(); m++) {
						IFingerPrintMatcher matcher = (IFingerPrintMatcher) matchers.get(m);
						String result = matcher.matchFingerPrint(address, port, secure, mode);
						IntroscopeLogger.getLogger().debug("Matching " + matcher.getServerTypeName() + " at " + host + ":" + port + " gave " + result);
						if ("true".equals(result)) {
							// The metric root, then the category name plus "s", the subcategory
							// and the instance name, joined by "|"; the IP and port metrics hang
							// below this path.
							String metric = GlobalConstants.discoveredServers + matcher.getCategoryDisplayName() + "s|" + matcher.getSubCategoryDisplayName() + "|" + matcher.getInstanceDisplayName(address, port);
							IntroscopeMetricReporter.reportStringEvent(metric + GlobalConstants.ipMetric, address.getHostAddress());
							IntroscopeMetricReporter.reportIntCounter(metric + GlobalConstants.portMetric, port);
							IntroscopeLogger.getLogger().info("Discovered " + matcher.getServerTypeName() + " server at " + host + ":" + port);
							found++;
							break;
						}
					}
				} catch (Exception e) {
					IntroscopeLogger.getLogger().warn("Could not probe host " + host + " port " + portElement.getAttribute("Number"), e);
				}
			}
		}
		IntroscopeLogger.getLogger().info("Auto discovery finished: " + found + " server(s) found.");
	}

	/**
	 * The type names are those of the web server config file; matching ignores case.
	 */
	private IFingerPrintMatcher createMatcher(String serverType) {
		// Only the test is case-insensitive; the matcher gets the name as written, e.g.
		// "Apache:Prefork" selects ApacheMatcher with that original text.
		String name = serverType.toLowerCase();
		if (name.equals("apache") || name.startsWith("apache:"))
			return new ApacheMatcher(serverType);
		else if (name.equals("microsoft-iis") || name.startsWith("microsoft-iis:"))
			return new IISMatcher(serverType);
		else if (name.equals("sun-one") || name.startsWith("sun-one:"))
			return new SunOneMatcher(serverType);
		// Any other name, e.g. "Apache2" with no colon, ends here, and the caller leaves it out.
		IntroscopeLogger.getLogger().error("Server Type \"" + serverType + "\" in " + fDiscoveryConfigFile + " is not supported.");
		return null;
	}
}
