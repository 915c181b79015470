package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentShim;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AddressHostNameHelper
{

	public AddressHostNameHelper()
	{
	}

	/*
	 * Resolves a printable host name for the address, falling back to the local host name
	 * for wildcard addresses and to the IP address when no name is available.
	 */
	public static final String getHostName( final InetSocketAddress addr ) {
		
		// Stays null until resolved so the final fallback below can replace it with "Unknown Host"
		// when any step throws.
		String host = null;
		try {
			if (addr == null) {
				return "Unknown Host";
			}
			
			host = addr.getHostName();

			// Wildcard bind addresses give no useful peer name, so they are replaced by this
			// machine's host name.
			if ((host != null) && (host.length() > 0) && (host.equals("0.0.0.0") || host.equals("0.0.0.0.0.0"))) {
				InetAddress localhost = InetAddress.getLocalHost();
				if (localhost != null) {
					host = localhost.getHostName();
				}
			}
			
			// Falls back to the literal IP text when no host name could be resolved.
			if ((host == null) || (host.length() ==0)) {
				String ipAddress = addr.getAddress().getHostAddress();
				if (ipAddress != null) {
					host = ipAddress;
				}
			}
			

		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so thread termination is never swallowed by the catch-all
			// below.
			throw td;
		
		} catch (Throwable t) {
			// Resolution failures are only logged at debug level, and a failure while logging is
			// itself ignored.
			try {
				AgentShim.handleDebug("ManagedSocket com_dorratra_safeGetNameFromInetAddress", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t2) { 
				// We do NOT write to stderr
			}
		}

		// If all else fails...
		if ((host == null) || (host.length() == 0)) {
			host = "Unknown Host";
		}

		return host;
	}
	
}
