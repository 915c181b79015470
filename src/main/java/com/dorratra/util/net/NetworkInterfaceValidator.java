package com.dorratra.util.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkInterfaceValidator  {
    private NetworkInterfaceValidator() {
        super();
    }

    /**
     * Check whether specified InetAddress is one of local InetAddresses.
     * If InetAddress object denotes to loopback or any local address, true is returned.
     * To check, it uses InetAddress.isLoopbackAddress and InetAddress.isAnyLocalAddress methods.
     * If these methods are not applicable, it checks the address is one of NetworkInterface
     * addresses.
     * @param inetAddr the address to validate
     *
     * @return true if the address is one of local addresses
     */
    public static boolean isLocalNodeInetAddress(final InetAddress inetAddr) throws SocketException {
        // Wildcard and loopback addresses are accepted without listing the interfaces.
        if (inetAddr.isAnyLocalAddress() || inetAddr.isLoopbackAddress())   {
            return true;
        }

        // This may return null when there are no interfaces, which is why the check below is
        // needed.
        final Enumeration e=NetworkInterface.getNetworkInterfaces();

        if (e != null)  {
            // see whether it is local address...
            while (e.hasMoreElements()) {
                final Enumeration e2=((NetworkInterface) e.nextElement()).getInetAddresses();

                while (e2.hasMoreElements())    {
                    final InetAddress inetAddress = (InetAddress) e2.nextElement();

                    // Uses InetAddress.equals, which compares the address bytes only, so host
                    // names do not matter.
                    if (inetAddress.equals(inetAddr))    {
                        return true;
                    }
                }
            }
        }

        // Also reached when no interfaces were listed at all.
        return false;
    }
}
