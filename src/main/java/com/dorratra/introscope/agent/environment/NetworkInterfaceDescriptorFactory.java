/*
 * Builds NetworkInterfaceDescriptor objects for the host's network interfaces. The constructor
 * does the shared setup once: it resolves the local host address as the default address, loads the
 * subnet table from an optional stream, and loads a MAC address resolver by class name. Every
 * descriptor is then created with that default address, resolver and subnet table.
 * findNetworkInterface returns the single descriptor for a name-and-index specifier.
 * getAllNetworkInterfaces builds a descriptor for each address of each interface and returns them
 * sorted by NetworkInterfaceDescriptorComparator. Addresses whose descriptor constructor throws
 * IllegalArgumentException are skipped.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class NetworkInterfaceDescriptorFactory {
  private final Module module;
  private final IModuleFeedbackChannel feedback;
  private final IStringLocalizer localizer;
  /**
   * Holds either one element, the local host address, or null when the local host name cannot be
   * resolved; the value is passed unchanged to every descriptor.
   */
  private final InetAddress[] defaultIPAddresses;
  private final IMacAddressResolver macAddressResolver;
  private final SubNetworks subNetworks;
  
  /**
   * The resolver is loaded by name at run time, so if the class is missing or cannot link here,
   * the factory still works with a null resolver.
   */
  private static final String macAddressResolverClassName = "com.dorratra.introscope.agent.environment.Java16MacAddressResolver";
  
  public NetworkInterfaceDescriptorFactory(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, InputStream subNetworksStream) {
    this.module = module;
    this.feedback = feedback;
    this.localizer = localizer;
    InetAddress localIPAddresses[]  = null;
    try {
      localIPAddresses = new InetAddress[] { InetAddress.getLocalHost() };
    } catch (UnknownHostException e) {
      // this is weird... treat it as no IP address
    }
    defaultIPAddresses = localIPAddresses;
    // Without a stream the subnet lists are simply empty, so descriptors see no private or
    // tunnelling subnets.
    subNetworks = subNetworksStream == null ? new SubNetworks() : new SubNetworks(this.module, this.feedback, this.localizer, subNetworksStream);
    IMacAddressResolver resolver = null;
    try {
      // newInstance needs an accessible no-argument constructor. UnsupportedClassVersionError is
      // caught before its superclass LinkageError, so only other linkage errors reach the debug
      // message.
      resolver = (IMacAddressResolver)Class.forName(macAddressResolverClassName).newInstance();
      if (feedback.isDebugEnabled(module))
        feedback.debug(module, "EnvironmentAdministrator loading MAC address resolver " + (resolver == null ? "null" : resolver.getClass().getName()));
    } catch (Exception e) {
      if (feedback.isDebugEnabled(module))
        feedback.debug(module, "Failed to load " + macAddressResolverClassName);
    } catch (UnsupportedClassVersionError e) {
      // resolver class cannot run on this JVM; continue without it
    } catch (LinkageError e) {
      if (feedback.isDebugEnabled(module))
        feedback.debug(module, "Failed to load " + macAddressResolverClassName + e.getMessage());
    }
    // The resolver stays null after any failure, and descriptors receive that null.
    macAddressResolver = resolver;
  }
  
  /**
   * The specifier's index counts addresses on the named interface in enumeration order, so index 1
   * picks the second address. The method returns null when the specifier is null, the interface is
   * not found, the index is past the last address, or the descriptor rejects the chosen address.
   */
  public NetworkInterfaceDescriptor findNetworkInterface(NetworkInterfaceSpecifier requiredInterface) {
    NetworkInterface ni = requiredInterface == null  ? null : getNetworkInterfaceByName(requiredInterface.getName());
    if (ni != null) {
      Enumeration inetAddresses = getIPAddressEnumeration(ni);
      int index = 0;
        while (inetAddresses.hasMoreElements()) {
          InetAddress inetAddress = (InetAddress)inetAddresses.nextElement();
          if (requiredInterface.getIndex() == index) {
            try {
              return new NetworkInterfaceDescriptor(ni, inetAddress, defaultIPAddresses, index, macAddressResolver, subNetworks);
            } catch (IllegalArgumentException e) {
              // ignore this interface if it is empty
              if (feedback.isDebugEnabled(module))
                feedback.debug(module, "Selected interface is not an bound to an IP address");
              // Only one position can match the index, so a rejected address ends the search
              // instead of moving on to the next address.
              return null;
            }
          }
          ++index;
        }
    }
    return null;
  }
  
  /**
   * A SocketException is logged as a warning and treated the same as an unknown name.
   */
  private NetworkInterface getNetworkInterfaceByName(String name) {
    if (name == null)
      return null;
    try {
      return NetworkInterface.getByName(name);
    } catch (SocketException e) {
      feedback.warn(module, "Failed to get network interfaces: " + e, e);
      return null;
    }
  }
  
  /**
   * The index restarts at 0 for each interface and also advances past rejected addresses, so it
   * matches the positions that findNetworkInterface counts. ipFamilyOrder is passed straight to
   * the comparator.
   */
  public NetworkInterfaceDescriptor[] getAllNetworkInterfaces(int ipFamilyOrder) {
    Enumeration netInterfaces = getNetworkInterfacesEnumeration();
    List weightedInterfaces = new ArrayList();
    while (netInterfaces.hasMoreElements()) {
      NetworkInterface ni = (NetworkInterface)netInterfaces.nextElement();
      if (ni != null) {
        Enumeration inetAddresses = getIPAddressEnumeration(ni);
        int index = 0;
        while (inetAddresses.hasMoreElements()) {
          try {
            NetworkInterfaceDescriptor nid = new NetworkInterfaceDescriptor(ni, (InetAddress)inetAddresses.nextElement(), defaultIPAddresses, index, macAddressResolver, subNetworks);
            weightedInterfaces.add(nid);
          } catch (IllegalArgumentException e) {
            // ignore this interface if it is empty
          }
          ++index;
        }
      }
    }
    // When no address yields a descriptor, the result is null, not an empty array, so callers must
    // check for null.
    if (weightedInterfaces.size() > 0) {
      NetworkInterfaceDescriptor[] sortedNetworkInterfaces = (NetworkInterfaceDescriptor[])weightedInterfaces.toArray((new NetworkInterfaceDescriptor[0]));
      Arrays.sort(sortedNetworkInterfaces, new NetworkInterfaceDescriptorComparator(ipFamilyOrder));
      if (feedback.isDebugEnabled(module)) {
        for(int i = 0; i < sortedNetworkInterfaces.length; i++) {
          feedback.debug(module, "Network Interface " + sortedNetworkInterfaces[i]);
        }
      }

      return sortedNetworkInterfaces;
    }
    else {
      return null;
    }
  }

  public InetAddress[] getDefaultIPAddresses() {
    return defaultIPAddresses;
  }
  
  /**
   * On SocketException an empty enumeration lets the caller's loop run zero times, giving a null
   * result rather than an exception.
   */
  private Enumeration getNetworkInterfacesEnumeration() {
    try {
      return NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      feedback.warn(module, "Failed to get network interfaces: " + e, e);
      return new EmptyEnumeration();
    }
  }

  private Enumeration getIPAddressEnumeration(NetworkInterface ni) {
    return ni.getInetAddresses();
  }
  
  /**
   * nextElement returns null instead of throwing, because hasMoreElements is always false and
   * callers stop before asking for an element.
   */
  private static class EmptyEnumeration implements Enumeration {
    public boolean hasMoreElements() {
      return false;
    }

    public Object nextElement() {
      return null;
    }
  }
}
