package com.dorratra.introscope.agent.connection;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

/**
 * Used to define information about a client.  Immutable, allows for storing in a hash table and does not allow for
 * null, so use the presents of objects as a stronger check that we have a valid ClientInfo.
 */
final class ClientInfo {
	
	/**
	 * The name of the host the client is running on.
	 */
	private final String fHostName;
	
	/**
	 * The IP address of the host.
	 */
	private final String fIPAddress;
	
	/**
	 * The name of the process the agent is running in.
	 */
	private final String fProcessName;
	
	private final boolean fClonedAgent;
	
	public ClientInfo(String hostName, String ipAddress, String processName, boolean clonedAgent) {
		Assertion.wilyAssert(hostName != null, "Host Name is null.");
		Assertion.wilyAssert(ipAddress != null, "IP Address is null.");
		Assertion.wilyAssert(processName != null, "Process Name is null.");
		
		fHostName = hostName;
		fIPAddress = ipAddress;
		fProcessName = processName;
		fClonedAgent = clonedAgent;
	}
	
	public boolean isClonedAgent() {
		return fClonedAgent;
	}
	
	public String getHostName() {
		return fHostName;
	}
	
	public String getIPAddress() {
		return fIPAddress;
	}
	
	public String getProcessName() {
		return fProcessName;
	}
	
	/**
	 * Returns true if the given object has the same values stored by this ClientInfo.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (! (obj instanceof ClientInfo))
			return false;
		ClientInfo clientInfo = (ClientInfo) obj;
		// Every field takes part, the cloned flag included, which keeps equals consistent with
		// hashCode.
		return fHostName.equals(clientInfo.fHostName) &&
			   fIPAddress.equals(clientInfo.fIPAddress) &&
			   fProcessName.equals(clientInfo.fProcessName) &&
			   fClonedAgent == clientInfo.fClonedAgent;
	}
	
	/**
	 * Return a hash code that considers all the values stored in the ClientInfo.
	 */
	public int hashCode() {
		int hashSoFar = 17;
		
		hashSoFar = HashCodeUtils.accumulateHashCode(hashSoFar, fHostName);
		hashSoFar = HashCodeUtils.accumulateHashCode(hashSoFar, fIPAddress);
		hashSoFar = HashCodeUtils.accumulateHashCode(hashSoFar, fProcessName);
		hashSoFar = HashCodeUtils.accumulateHashCode(hashSoFar, fClonedAgent);
		
		return hashSoFar;
	}
}
