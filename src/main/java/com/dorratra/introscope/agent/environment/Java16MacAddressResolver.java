/*
 * Reads the hardware address through NetworkInterface.getHardwareAddress and returns null on a
 * socket error or when that method is missing at run time.
 */
package com.dorratra.introscope.agent.environment;

import java.net.NetworkInterface;
import java.net.SocketException;

public class Java16MacAddressResolver implements IMacAddressResolver 
{
	public UnsignedByteArray getMacAddress(NetworkInterface ni) 
	{
		try {
			return new UnsignedByteArray(ni.getHardwareAddress());
		}
		catch (SocketException ex) {}
		catch (NoSuchMethodError me) {}
		return null;
	}

}
