/*
 * Probes a host and port with one HTTP or HTTPS GET to the ping path, reads the first element of
 * the Server response header, and compares it, lowercased, with the subclass's server type name.
 * On a match it records the endpoint in an XML file of WebServer entries, adding an entry only if
 * no existing entry has the same ServerURL. setProperties must run first, since it supplies the
 * output file path and the Enabled value written into each entry. Subclasses supply
 * getServerTypeName and the display names, and file updates from every instance are serialized by
 * locking on this class.
 */
package com.dorratra.autodiscoveryengine.fingerprintmatchers;

import com.dorratra.autodiscoveryengine.IFingerPrintMatcher;
import com.dorratra.autodiscoveryengine.IntroscopeLogger;
import com.dorratra.webservermonitor.AuthSSLProtocolSocketFactory;
import com.dorratra.webservermonitor.GlobalConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AWebServerMatcher implements IFingerPrintMatcher {

	/**
	 * Path of the XML file written on a match; it stays null until setProperties runs, and an
	 * update attempted before then fails inside the catch-all handler and is only logged.
	 */
	private String fConfigFile;
	/**
	 * Written verbatim as the Enabled attribute of each new entry; defaults to "false".
	 */
	private String fEnabled;

	private final static String kLineSeparator = System.getProperty("line.separator");

	/**
	 * Colons in the host name become dots, e.g. host web01 on port 8080 gives web01_8080, and the
	 * literal 0:0:0:0:0:0:0:1 on port 443 gives 0.0.0.0.0.0.0.1_443.
	 */
	public String getInstanceDisplayName(InetAddress ipAddress, int port) {
		return ipAddress.getHostName().replace(':', '.') + "_" + port;
	}

	/**
	 * Returns a status string: "true" when the Server header matches, "null" when the response has
	 * no Server header, "exception" for a malformed URL or any failure during the request, and
	 * "false" when a Server header was read but did not match.
	 */
	public String matchFingerPrint(InetAddress ipAddress, int port, boolean isSecure, String mode) {
		GetMethod httpget = null;

		String result = "false";
		String protocol = isSecure ? GlobalConstants.secureProtocol : GlobalConstants.protocol;
		
		String url = null;

		// A colon marks an IPv6 literal, which must be bracketed in a URL, e.g.
		// [fe80:0:0:0:0:0:0:1]:8443.
		if(ipAddress.getHostAddress().indexOf(':') > 0) {
		url = protocol + "[" + ipAddress.getHostAddress() + "]:" + port + GlobalConstants.pingURL;
		}
		else {
		url = protocol + ipAddress.getHostAddress() + ":" + port + GlobalConstants.pingURL;
		}

		URL serverURL;
		
		try {
			serverURL = new URL(url);
		}
		catch (MalformedURLException e) {
			IntroscopeLogger.getLogger().warn("Could not connect to server. Bad Server URL specified : " + url);
			return "exception";
		}

		String serverType = null;
		int retries = 0;
		HttpClient httpClient = new HttpClient();
		// retries < 1 allows exactly one attempt; the loop also ends once serverType is set.
		while (serverType == null && retries < 1) {
			try {
				retries++;
				URI serverURI = new URI(serverURL.toString(), true);
				httpget = new GetMethod(serverURI.getEscapedPathQuery());
				IntroscopeLogger.getLogger().debug("Attempting connection to " + url);
				// The host configuration built from the URI and mode decides the TLS handling,
				// while only the escaped path and query go into the GetMethod.
				httpClient.executeMethod(AuthSSLProtocolSocketFactory.getHostConfiguration(serverURI, mode), httpget);
				Header serverVersionHeader = httpget.getResponseHeader("Server");
				if (serverVersionHeader == null) {
					result = "null";
					IntroscopeLogger.getLogger().debug("Couldn't get server version " + url);
				} else {
					HeaderElement[] serverVersionElements = serverVersionHeader.getElements();
					if (serverVersionElements.length != 1) {
						IntroscopeLogger.getLogger().debug("Couldn't get server version " + url, null);
					}
					// The name of the first header element is what isMatch compares, even when the
					// header has several elements.
					serverType = serverVersionElements[0].getName();
				}
			} catch (Throwable ioe) {
				result = "exception";
				// Handshake failures are recognized by the exception's string form, so the
				// protocol or cipher suite hint is logged only when the text starts with one of
				// these two messages.
				if (ioe.toString().startsWith("javax.net.ssl.SSLHandshakeException: Remote host closed connection during handshake") || ioe.toString().startsWith("javax.net.ssl.SSLHandshakeException: Received fatal alert: handshake_failure")) {
					IntroscopeLogger.getLogger().debug("Error while connecting to " + url + " Could be due to unsupported protocol or cipherSuite being used", ioe);
				} else {
					IntroscopeLogger.getLogger().debug("Error while connecting to " + url, ioe);
				}
			} finally {
				try {
					httpget.releaseConnection();
				} catch (Exception e) {
					continue;
				}
			}
		}

		// Both sides are lowercased first, so the comparison is case-insensitive.
		if(serverType != null && isMatch(serverType.toLowerCase(), getServerTypeName().toLowerCase())) {
		
			// The host name, not the numeric address, goes into the recorded URL and display name,
			// and a name containing a colon is bracketed the same way as the probe URL.
			if(ipAddress.getHostName().indexOf(':') > 0) 		
				updateEPMonitorConfigFile( ipAddress.getHostName() + "_" + port, protocol + "[" + ipAddress.getHostName() + "]:" + port, isSecure, mode);
		
			else
				updateEPMonitorConfigFile( ipAddress.getHostName() + "_" + port, protocol + ipAddress.getHostName() + ":" + port, isSecure, mode);
		
			return "true";
		}
		else {
			return result;
		}
	}
	
	/**
	 * A type without a colon must be a prefix of the header, e.g. type apache matches header
	 * apache/2.4; a type like family:variant instead needs variant anywhere in the header, and the
	 * part before the first colon is ignored.
	 */
	private boolean isMatch(String serverHeader, String existngType){
		
		// Standard server type case
		if(existngType.indexOf(":") == -1) return serverHeader.startsWith(existngType);
		
		// Qualified type: the part after the first colon must occur anywhere in the header
		else return serverHeader.indexOf(existngType.substring(existngType.indexOf(':') + 1)) != -1;
	}
	
	protected abstract String getDefaultEPMonitorConfigFile();

	/**
	 * Parses the existing file as DOM only to look for a duplicate ServerURL, then edits it as
	 * text, inserting the new line before the closing WebServers tag and rewriting the whole file;
	 * if the file is absent it writes a new one holding just this entry.
	 */
	private void updateEPMonitorConfigFile(String detectedServerName, String detectedServerURL, boolean ssl, String mode) {
		detectedServerName = detectedServerName.replace(':', '.');
		// Locks on the class object so concurrent matchers do not interleave their reads and
		// rewrites of the shared file.
		synchronized (AWebServerMatcher.class) {
			try {
				if (new File(fConfigFile).exists()) {
					String protocol = null;
					Document doc = null;
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// External general and parameter entities are turned off so parsing the config
					// file does not pull in outside content.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					doc = factory.newDocumentBuilder().parse(new FileInputStream(fConfigFile));
					Element config = doc.getDocumentElement();
					NodeList apacheWebServers = config.getElementsByTagName("WebServer");
					boolean alreadyExists = false;
					// For secure endpoints, a mode ending in tls gives Protocol TLS and any other
					// mode gives SSL; a mode starting with permissive gives Permissive, any other
					// Non-Permissive.
					if (ssl) {
						if (mode.endsWith("tls")) {
							protocol = "TLS";
						} else {
							protocol = "SSL";
						}
						if (mode.startsWith("permissive")) {
							mode = "Permissive";
						} else {
							mode = "Non-Permissive";
						}
					}

					// Only an exact string match on ServerURL counts as a duplicate, so the same
					// host under a different URL string gets a second entry.
					for (int i = 0; i < apacheWebServers.getLength(); i++) {
						Element apacheWebServerElement = (Element) apacheWebServers.item(i);
						String serverURL = apacheWebServerElement.getAttribute("ServerURL");
						if (serverURL.equals(detectedServerURL)) {
							alreadyExists = true;
							break;
						}							
					}
					if (!alreadyExists) {
						BufferedReader reader = new BufferedReader(new FileReader(fConfigFile));
						StringBuffer xml = new StringBuffer();
						String line = null;
						while ((line = reader.readLine()) != null) {
							xml.append(line).append(kLineSeparator);
						}
						// e.g. name web01_443 on a secure endpoint gives DisplayName
						// web01_443_ssl.
						String displayName = detectedServerName + (ssl ? "_ssl" : "");
						String newEntry = "	<WebServer Type=\"" + getServerTypeName() + "\" Enabled=\"" + fEnabled + (ssl ? ("\" Protocol=\"" + protocol + "\"") : "\"") + " ServerURL=\"" + detectedServerURL + "\" DisplayName=\"" + displayName + (ssl ? ("\" Mode=\"" + mode + "\"") : "\"") + "/>" + kLineSeparator;
						// If the file has no closing WebServers tag, indexOf returns -1 and insert
						// throws; the catch-all handler logs it and the file is not rewritten.
						xml.insert(xml.indexOf("</WebServers>"), newEntry);
						reader.close();
						BufferedWriter writer = new BufferedWriter(new FileWriter(fConfigFile));
						writer.write(xml.toString());
						writer.flush();
						writer.close();
					}
				} else {
					// An entry in a newly created file carries no Protocol or Mode attributes,
					// while its DisplayName still gets the _ssl suffix for secure endpoints.
					String displayName = detectedServerName + (ssl ? "_ssl" : "");
					String newEntry = "<WebServer Type=\"" + getServerTypeName() + "\" Enabled=\"" + fEnabled + "\" ServerURL=\"" + detectedServerURL + "\" DisplayName=\"" + displayName + "\"/>";
					String xml = "<WebServers>" + kLineSeparator + "	" + newEntry + kLineSeparator + "</WebServers>";
					BufferedWriter writer = new BufferedWriter(new FileWriter(fConfigFile));
					writer.write(xml.toString());
					writer.flush();
					writer.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				IntroscopeLogger.getLogger().warn(t);
			}
		}
	}

	/**
	 * Must be called before a match is recorded; the defaults are WebServerConfig.xml and false.
	 */
	public void setProperties(Properties props) {
		fConfigFile = props.getProperty("outputFile", "WebServerConfig.xml");
		fEnabled = props.getProperty("enabled", "false");
	}

}
