/*
 * Describes one IP address bound to a network interface and scores it, so the best candidate for
 * the agent's primary interface can be chosen. The constructor derives everything eagerly: the
 * formatted address, the MAC from the resolver, the host and domain from a reverse lookup, and
 * finally the weight. Classification combines the JDK's address checks with the private and
 * tunnelling ranges from SubNetworks. Equality and hashing use only name, index and weight.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.introscope.agent.util.AgentStringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

public class NetworkInterfaceDescriptor 
{
	private final String name;
	private final String displayName;
	private final int index;
	
	private final boolean isIPv4Address;
	private final InetAddress ipAddress;
	private final UnsignedByteArray ipAddressBytes;
	private final String ipAddressAsString;
	
	private final String macAddress;
	
	private final String hostName;
	private final String domainName;
	
	private final InetAddress[] defaultIPAddresses;
	
	private final int weight;
		
	private final SubNetworks subNetworks;
	
	public NetworkInterfaceDescriptor(NetworkInterface ni, InetAddress ipAddress, InetAddress[] defaultIPAddresses,
									  int index, IMacAddressResolver macAddressResolver, SubNetworks subNetworks) throws IllegalArgumentException 
	{
		this.name = getNetworkInterfaceName(ni);
		this.displayName = getNetworkInterfaceDisplayName(ni);
		
		this.defaultIPAddresses = defaultIPAddresses;
		
		this.index = index;
		
		this.subNetworks = subNetworks;

		this.isIPv4Address = ipAddress instanceof Inet4Address;
		this.ipAddress = ipAddress;
		// computeIPAddressAsString and the subnet checks read ipAddressBytes, so it must be
		// assigned before them.
		this.ipAddressBytes = new UnsignedByteArray(ipAddress.getAddress());
		this.ipAddressAsString = computeIPAddressAsString();
		
		// A null resolver or a null result leaves macAddress null, which costs 5 weight points.
		UnsignedByteArray macAddresBytes = (macAddressResolver != null) ? macAddressResolver.getMacAddress(ni) : null;
		this.macAddress = (macAddresBytes != null) ? macAddresBytes.format(1, 2, "-", false, true) : null;
		
		// When the reverse lookup returns the address text itself, no split is made. Otherwise the
		// name is split on '.' by AgentStringUtils.splitOnIndexOf; the first part becomes the host
		// and any second part the domain.
		String canonicalHostName = ipAddress.getCanonicalHostName();
		if(canonicalHostName != null && !canonicalHostName.equals(ipAddressAsString)) {
			String[] fqdn = AgentStringUtils.splitOnIndexOf(canonicalHostName, '.');
			this.hostName = fqdn[0];
			this.domainName = (fqdn.length > 1) ? fqdn[1] : null;
		}
		else {
			this.hostName = canonicalHostName;
			this.domainName = null;
		}
		
		// Must stay last, because computeWeight reads macAddress, hostName, domainName and the
		// address fields set above.
		this.weight = computeWeight();
	}

	private String getNetworkInterfaceName(NetworkInterface ni) 
	{
		return ni.getName();
	}
	
	private String getNetworkInterfaceDisplayName(NetworkInterface ni) 
	{
		return ni.getDisplayName();
	}
	
	public boolean isDefaultIPAddress() 
	{
		if(ipAddress == null || defaultIPAddresses == null)
			return false;
		
		for(int i = 0; i < defaultIPAddresses.length; i++) {
			if(ipAddress.equals(defaultIPAddresses[i]))
				return true;
		}
		return false;
	}
	
	public boolean isLoopbackAddress() 
	{
		return ipAddress != null && ipAddress.isLoopbackAddress();
	}
	
	/**
	 * Only IPv6 addresses can count as tunnels, and with no SubNetworks loaded this is false.
	 */
	public boolean isIPv6Tunnel() 
	{
		return subNetworks != null
			   && !isIPv4Address
			   && isInSubNet(subNetworks.getIPv6TunnelingSubNets());
	}
	
	public boolean isLocalAddress() 
	{
		return isLinkLocalAddress() || isSiteLocalAddress() || isPrivateAddress();
	}

	public boolean isLinkLocalAddress() 
	{
		return ipAddress != null && ipAddress.isLinkLocalAddress();
	}
	
	public boolean isSiteLocalAddress() 
	{
		return ipAddress != null && ipAddress.isSiteLocalAddress();
	}

	/**
	 * Chooses the IPv4 or IPv6 private ranges by address family; the result is false when
	 * SubNetworks is null.
	 */
	public boolean isPrivateAddress() 
	{
		return subNetworks != null
			   && isInSubNet(isIPv4Address ? subNetworks.getPrivateIPv4SubNets() : subNetworks.getPrivateIPv6SubNets());
	}
	
	private boolean isInSubNet(List subNets) 
	{
		Iterator i = subNets.iterator();
		while(i.hasNext()) {
			SubNetworkDescriptor snd = (SubNetworkDescriptor) i.next();
			if(snd.isInSubNet(ipAddressBytes))
				return true;
		}
		return false;
	}
	
	/**
	 * The score ranges from 0 to 19. A non-loopback address earns 1 for not being local, 1 for not
	 * being an IPv6 tunnel and 2 for matching a default address. MAC, host name and domain add 5
	 * each when non-blank. For example, a routable default IPv4 address with MAC, host and domain
	 * scores 1+1+2+15 = 19, while a loopback address with only a host name scores 5.
	 */
	private int computeWeight() 
	{
		int addressWeight = 0;		
		if(!isLoopbackAddress()) {
			if(!isLocalAddress())
				addressWeight++;
			if(!isIPv6Tunnel())
				addressWeight++;
			if(isDefaultIPAddress())
				addressWeight += 2;
		}
		return addressWeight
			   + (isEmpty(macAddress) ? 0 : 5)
			   + (isEmpty(hostName) ? 0 : 5)
			   + (isEmpty(domainName) ? 0 : 5);
	}
	
	private boolean isEmpty(String s) 
	{
		return s == null || s.trim().length() == 0;
	}
	
	/**
	 * IPv4 is formatted with field width 1 and "." separators, IPv6 with width 2 and ":"
	 * separators, and the IPv4 flag is also passed to format.
	 */
	private String computeIPAddressAsString() 
	{
		return isIPv4Address ? formatIPAddressAsString(1, ".") : formatIPAddressAsString(2, ":");
	}
		
	private String formatIPAddressAsString(int fieldWidth, String separator) 
	{
		return ipAddressBytes.format(fieldWidth, 1, separator, isIPv4Address, false);
	}
	
	public InetAddress getIpAddress() 
	{
		return ipAddress;
	}

	public String getName() 
	{
		return name;
	}

	public String getDisplayName() 
	{
		return displayName;
	}

	/**
	 * Joins the name and index, so "eth0" with index 2 gives "eth0.2"; toString prints the same
	 * form inside quotes.
	 */
	public String getShortName() 
	{
		return new StringBuffer().append(name).append(".").append(index).toString();
	}

	public int getIndex() 
	{
		return index;
	}

	public String getIpAddressFamily() 
	{
		return isIPv4Address ? "IPv4" : "IPv6";
	}

	public String getIpAddressAsString() 
	{
		return ipAddressAsString;
	}

	public String getMacAddress() 
	{
		return macAddress;
	}

	public String getHostName() 
	{
		return hostName;
	}

	public String getDomainName() 
	{
		return domainName;
	}

	public int getWeight() 
	{
		return weight;
	}

	/**
	 * Uses the same three fields as equals, so two descriptors with the same name, index and
	 * weight are equal even when their addresses differ.
	 */
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + weight;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + index;
		return result;
	}

	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetworkInterfaceDescriptor other = (NetworkInterfaceDescriptor) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (weight != other.weight)
			return false;
		if (index != other.index)
			return false;
		return true;
	}

	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append('"').append(name).append(".").append(String.valueOf(index)).append("\" ")
		  .append(getIpAddressFamily()).append('=').append(ipAddressAsString)
		  .append(", mac=").append(macAddress)
		  .append(", host=").append(hostName)
		  .append(", domain=").append(domainName)
		  .append(", local=").append(isLocalAddress())
		  .append(", private=").append(isPrivateAddress())		
		  .append(", tunnel=").append(isIPv6Tunnel())		
		  .append(", link local=").append(isLinkLocalAddress())
		  .append(", site local=").append(isSiteLocalAddress())
		  .append(", loopback=").append(isLoopbackAddress())
		  .append(", weight=").append(String.valueOf(weight));
		return sb.toString();
	}
}
