/*
 * One subnet, held as its first address and a netmask with a given number of leading one bits. An
 * address is in the subnet when masking it gives back exactly the first address.
 */
package com.dorratra.introscope.agent.environment;

public class SubNetworkDescriptor {
  private final boolean isIPv4Address;
  private final UnsignedByteArray firstAddress;
  private final UnsignedByteArray netMask;
  
  
  public SubNetworkDescriptor(String firstAddress, int range) throws IllegalArgumentException {
    isIPv4Address = firstAddress.indexOf(':') < 0;
    if (isIPv4Address) {
      this.firstAddress = new UnsignedByteArray(firstAddress, 4, 1, 3, ".", true);
      netMask = new UnsignedByteArray(4, range);
    }
    else {
      this.firstAddress = new UnsignedByteArray(firstAddress, 16, 2, 4, ":", false);
      netMask = new UnsignedByteArray(16, range);
    }
  }
  
  public boolean isInSubNet(UnsignedByteArray ipAddress) {
    return firstAddress.equals(ipAddress.and(netMask));
  }
  
  public boolean isIPv4() {
    return isIPv4Address;
  }

  public UnsignedByteArray getFirstAddress() {
    return firstAddress;
  }

  public UnsignedByteArray getNetMask() {
    return netMask;
  }
}
