/*
 * Rewrites the Type attribute of each WebServer element in an XML monitor config from a versioned
 * server string to the newer type name, then saves the file in place. The constructor runs the
 * whole conversion at once; main only asks which file to use. Types with no mapping are left as
 * they are and only logged, and the file is written back only when at least one element changed.
 */
package com.dorratra.webservermonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateMonitorConfig {

	/**
	 * Path of the XML file that is both read and overwritten.
	 */
	String fMonitorConfigFile;

	public UpdateMonitorConfig(String monitorConfig) {
		fMonitorConfigFile = monitorConfig;
		checkAndConvert();
	}

	private void checkAndConvert() {
		// Guards the write-back so that an unchanged file is not rewritten.
		boolean atLeastOneChange = false;
		try {
			File monitorConfig = new File(fMonitorConfigFile);
			if (monitorConfig.exists()) {
				UpdateLogger.getLogger().debug("Found and opened WebServerConfig file...");
				Document doc = null;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				doc = factory.newDocumentBuilder().parse(
						new FileInputStream(fMonitorConfigFile));
				Element config = doc.getDocumentElement();
				// Matches WebServer elements at any depth below the root, not only its direct
				// children.
				NodeList webServers = config.getElementsByTagName("WebServer");
				if (webServers.getLength() == 0) {
					UpdateLogger.getLogger().info("No WebServers are there to update!");
				}
				for (int i = 0; i < webServers.getLength(); i++) {
					Element webServerElement = (Element) webServers.item(i);
					String serverType = webServerElement.getAttribute("Type");
					String serverURL = webServerElement.getAttribute("ServerURL");
					String newType = getNewType(serverType);
					// Null covers both unknown types and types already in the new form, since
					// names such as "Apache" lack the trailing slash the prefixes require.
					if (newType == null) {
						UpdateLogger.getLogger().info("Type "+serverType+ " is not a valid one or it is already in new format for server " + serverURL + " !");
					} else {
						webServerElement.setAttribute("Type", newType);
						UpdateLogger.getLogger().info("Converted type "+serverType+ " to "+ newType +" for server " + serverURL );
						// The conversion adds no mode or protocol attributes, so HTTPS servers are
						// only flagged for manual editing.
						if (serverURL.startsWith("https")) {
							UpdateLogger
									.getLogger()
									.warn(
											"A HTTPS ServerURL "
													+ serverURL
													+ " is found. Please add the mode and protocol attributes manually to enable its monitoring");
						}
						atLeastOneChange = true;
					}
				}
				if (atLeastOneChange) {
					UpdateLogger.getLogger().debug("Starting Transformation for writing to config file..");
					// Use a Transformer for output
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					// Output goes to the same file that was parsed, replacing its contents with
					// the serialised document.
					StreamResult result = new StreamResult(monitorConfig);
					DOMSource source = new DOMSource(doc);
					transformer.transform(source, result);
					UpdateLogger.getLogger().debug("Finished Transformation to config file..");
				}
			} else {
				UpdateLogger.getLogger().error("Not able to open Config file " + fMonitorConfigFile);
				System.out.println(fMonitorConfigFile + " is not a valid config file. Exiting!");
			}
		} catch (Throwable t) {
			// Any failure, including parse and write errors, is printed to the console and not
			// rethrown.
			t.printStackTrace();
			System.out.println(t);
		}
	}

	private String getNewType(String serverType) {
		// Maps by versioned prefix: "Apache/2.2.3" maps to "Apache", and "IBM_HTTP_Server/6.1"
		// maps to "Apache:IBM_HTTP_SERVER".
		if (serverType.startsWith("Apache/")) {
			return "Apache";
		} else if (serverType.startsWith("Microsoft-IIS/")) {
			return "Microsoft-IIS";
		}  else if (serverType.startsWith("IBM_HTTP_SERVER/") || serverType.startsWith("IBM_HTTP_Server/")) {
			return "Apache:IBM_HTTP_SERVER";
		} else if (serverType.startsWith("Netscape-Enterprise/")) {
			return "Sun-ONE:Netscape-Enterprise";
		} else if (serverType.startsWith("Sun-ONE-Web-Server/")) {
			return "Sun-ONE";
		} else {
			return null;
		}
	}


	public static void main(String[] args) throws IOException {
		System.out.println("#******************************************************************************#");		
		System.out.println("#                                                                              #");
		System.out.println("#   Use this script to update old WebServerConfig.xml alone. It will change    #");
		System.out.println("#   the web server 'Type' from old format to new format.                       #");
		System.out.println("#                                                                              #");
		System.out.println("#******************************************************************************#");
		String configPath = "./config/WebServerConfig.xml";
		UpdateLogger.getLogger().info("Starting WebServerConfig file updation...");
		System.out.print("Do you want to update the default config file(config/WebServerConfig.xml)? (y/n):");
		BufferedReader din = new BufferedReader(new InputStreamReader(System.in));
		String option = din.readLine();
		// Only single-character answers are accepted, so "yes" exits with status 1.
		if(!(option.length()==1)) {
			System.out.println("Option should be y or n. Exiting due to invalid option.. "+ option);
			UpdateLogger.getLogger().info("Option should be y or n. Exiting due to invalid option.. "+ option);
			System.exit(1);
		}
		// n or N asks for another path; y or Y keeps the default relative path, and any other
		// character exits.
		if(option.charAt(0) == 'n' || option.charAt(0) == 'N') {
			System.out.println("Enter the path to WebServerConfig file that needs to be updated: ");
			configPath = din.readLine();
		} else if (!(option.charAt(0) == 'y' || option.charAt(0) == 'Y')) {
			System.out.println("Option should be y or n. Exiting due to invalid option.. "+ option);
			UpdateLogger.getLogger().info("Option should be y or n. Exiting due to invalid option.. "+ option);
			System.exit(1);			
		}
		// Constructing the object performs the conversion; the instance itself is not kept.
		new UpdateMonitorConfig(configPath); 
		UpdateLogger.getLogger().info("Finished WebServerConfig file updation...");		
	}

}
