/*
 * Extracts a network interface's hardware address as bytes, or null when it cannot be obtained.
 */
package com.dorratra.introscope.agent.environment;

import java.net.NetworkInterface;

public interface IMacAddressResolver 
{
	public UnsignedByteArray getMacAddress(NetworkInterface ni);
}
