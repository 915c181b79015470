/*
 * Builds one ServerInstanceLocator eagerly in the constructor, so a missing or malformed key fails
 * construction with IsengardException rather than failing a later connect. Every key gets the
 * optional id suffix, and the socket type read first decides which factory key is consulted.
 * Numeric keys go through getInt, which applies a default and a lower bound. A named factory class
 * is resolved by findSocketFactory before it is stored. The finished locator is logged at verbose
 * level and then returned unchanged by getServerInstanceLocator.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads a {@link ServerInstanceLocator} from transport properties. With the identifier id (the
 * keys have no suffix when it is null) and the role prefix "client" (or "server"):
 * <pre>
 * transport.tcp.host.&lt;id&gt;, transport.tcp.port.&lt;id&gt;         required
 * transport.tcp.local.ipaddress.&lt;id&gt;, transport.tcp.local.port.&lt;id&gt;
 * transport.tcp.readBufferSize.&lt;id&gt;, transport.tcp.writeBufferSize.&lt;id&gt;
 * client.enabled.channel.&lt;id&gt;                 the socket type, "default" if absent
 * client.socketfactory.&lt;id&gt;.&lt;socket type&gt;    socket factory class, looked up first among
 *                                          the given plugin classes
 * </pre>
 */
public class ServerInstanceLocatorPropertiesParser {
    private final ServerInstanceLocator fLocator;

    public ServerInstanceLocatorPropertiesParser(Properties properties, boolean isClient, String id,
                                                 IModuleFeedbackChannel feedback) throws IsengardException {
        // Passes an empty list, so a configured factory class can only be found through
        // Class.forName.
        this(properties, isClient, id, Collections.EMPTY_LIST, feedback);
    }

    public ServerInstanceLocatorPropertiesParser(Properties properties, boolean isClient, String id,
                                                 List socketFactoryClasses, IModuleFeedbackChannel feedback)
            throws IsengardException {
        // Example: id "1" gives suffix ".1" and keys such as transport.tcp.host.1, while a null id
        // gives plain transport.tcp.host.
        String suffix = id == null ? "" : "." + id;
        String role = isClient ? "client" : "server";
        String host = properties.getProperty("transport.tcp.host" + suffix);
        // A host of only spaces counts as missing, and the stored host is trimmed.
        if (host == null || host.trim().length() == 0) {
            throw new IsengardException("No host set in transport.tcp.host" + suffix);
        }
        // A default of -1 below the minimum of 1 makes the port mandatory: an absent key gives "No
        // value set", and 0 or a negative number gives "Invalid value".
        fLocator = new ServerInstanceLocator(host.trim(), getInt(properties, "transport.tcp.port" + suffix, -1, 1));
        String localHost = properties.getProperty("transport.tcp.local.ipaddress" + suffix);
        // Defaults to localhost with local port 0, the same values the locator starts with.
        fLocator.setLocalAddress(localHost == null ? "localhost" : localHost.trim(),
                getInt(properties, "transport.tcp.local.port" + suffix, 0, 0));
        // Buffer sizes default to 0 and accept any value from 0 upward.
        fLocator.setSocketBufferSizes(getInt(properties, "transport.tcp.readBufferSize" + suffix, 0, 0),
                getInt(properties, "transport.tcp.writeBufferSize" + suffix, 0, 0));
        // The default applies only when the key is absent; a present but blank value trims to an
        // empty socket type, which then forms the factory key.
        String socketType = properties.getProperty(role + ".enabled.channel" + suffix, ServerInstanceLocator.kDefaultSocketType).trim();
        fLocator.setSocketType(socketType);
        // Example: client role, id "1" and type "ssl" look up client.socketfactory.1.ssl. Without
        // this key the locator keeps DefaultSocketFactory.
        String factory = properties.getProperty(role + ".socketfactory" + suffix + '.' + socketType);
        if (factory != null && factory.trim().length() > 0) {
            fLocator.setSocketFactoryClass(findSocketFactory(factory.trim(), socketFactoryClasses));
        }
        feedback.verbose("Server instance " + (id == null ? "" : id + ' ') + "at " + fLocator);
    }

    public ServerInstanceLocator getServerInstanceLocator() throws IsengardException {
        return fLocator;
    }

    /** The value of the key, at least min, or the default when the key is absent. */
    private static int getInt(Properties properties, String key, int defaultValue, int min) throws IsengardException {
        String value = properties.getProperty(key);
        if (value == null || value.trim().length() == 0) {
            // A default below min marks the key as required.
            if (defaultValue < min) {
                throw new IsengardException("No value set in " + key);
            }
            return defaultValue;
        }
        try {
            // A parsed value below min falls through to the same "Invalid value" error as
            // unparsable text.
            int result = Integer.parseInt(value.trim());
            if (result >= min) {
                return result;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IsengardException("Invalid value \"" + value + "\" in " + key);
    }

    private static Class findSocketFactory(String className, List socketFactoryClasses) throws IsengardException {
        // A plugin class whose name matches is returned as is; only classes loaded through
        // Class.forName go through the ISocketFactory check below.
        for (Iterator it = socketFactoryClasses.iterator(); it.hasNext();) {
            Class c = (Class)it.next();
            if (c.getName().equals(className)) {
                return c;
            }
        }
        try {
            Class c = Class.forName(className);
            if (ISocketFactory.class.isAssignableFrom(c)) {
                return c;
            }
        } catch (ClassNotFoundException e) {
            throw new IsengardException("Socket factory class not found: " + className);
        }
        // Reached when the class loads but does not implement ISocketFactory.
        throw new IsengardException(className + " is not a socket factory");
    }
}
