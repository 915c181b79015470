/*
 * Sorts network interface descriptors so that higher weight comes first, then IP address family in
 * the direction given to the constructor, then name, and last the per-interface address index.
 */
package com.dorratra.introscope.agent.environment;

import java.util.Comparator;

public class NetworkInterfaceDescriptorComparator implements Comparator {
  public static final int IP_FAMILY_ORDER_NONE = 0;
  public static final int IP_FAMILY_ORDER_IPV4_FIRST = 1;
  public static final int IP_FAMILY_ORDER_IPV6_FIRST = -1;
  
  private final int ipFamilyOrder;
  
  public NetworkInterfaceDescriptorComparator() {
    this(IP_FAMILY_ORDER_NONE);
  }
  
  public NetworkInterfaceDescriptorComparator(int ipFamilyOrder) {
    this.ipFamilyOrder = ipFamilyOrder;
  }
  
  public int compare(Object o1, Object o2) {
    NetworkInterfaceDescriptor nid1 = (NetworkInterfaceDescriptor)o1;
    NetworkInterfaceDescriptor nid2 = (NetworkInterfaceDescriptor)o2;
    // Subtracting the first weight from the second puts heavier descriptors earlier: weights 5 and
    // 3 give 3 - 5 = -2, so the weight-5 descriptor sorts first.
    int weightDiff = nid2.getWeight() - nid1.getWeight();
    if (weightDiff != 0)
      return weightDiff;
    // With IP_FAMILY_ORDER_NONE (0) the product is always zero, so the family is ignored and the
    // comparison falls through to the name; -1 reverses the family order.
    int orderByIPFamily = nid1.getIpAddressFamily().compareTo(nid2.getIpAddressFamily()) * ipFamilyOrder;
    if (orderByIPFamily != 0)
      return orderByIPFamily;
    String name1 = nid1.getName();
    String name2 = nid2.getName();
    if (name1 == null) {
      if (name2 == null)
        return -1;
    }
    else {
      int nameCompare = name1.compareTo(name2);
      if (nameCompare != 0)
        return nameCompare;
    }
    return nid1.getIndex() - nid2.getIndex();
  }
}
