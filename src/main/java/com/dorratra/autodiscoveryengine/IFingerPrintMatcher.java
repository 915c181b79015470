package com.dorratra.autodiscoveryengine;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Recognizes one web server type at a host and port, and records an instance it finds.
 */
public interface IFingerPrintMatcher {

	/**
	 * Probes the port; mode is the trust mode followed by the secure protocol, e.g.
	 * "permissivessl" or "non-permissivetls", used when secure is true. Returns "true" on a match
	 * (the instance is then recorded), "false", "null" when the server does not tell its type, or
	 * "exception" when the probe failed.
	 */
	String matchFingerPrint(InetAddress ipAddress, int port, boolean secure, String mode);

	/**
	 * The name a found instance is reported under, below the category and subcategory.
	 */
	String getInstanceDisplayName(InetAddress ipAddress, int port);

	/**
	 * Keys: "outputFile", the web server config file that found instances are added to, and
	 * "enabled", the Enabled value they get there.
	 */
	void setProperties(Properties props);

	/**
	 * Used in the discovery log lines.
	 */
	String getServerTypeName();

	String getCategoryDisplayName();

	String getSubCategoryDisplayName();
}
