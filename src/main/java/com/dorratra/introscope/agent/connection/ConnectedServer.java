package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * ConnectedServer contains information about the connected server.
 */
public class ConnectedServer {
    private IServerFailoverPolicy fServerFailoverPolicy;
    private ServerInstanceLocator fServerLocator;
    private IsengardClientConnection fIsengardConnection;

    public ConnectedServer(IsengardClientConnection connection, IServerFailoverPolicy policy, ServerInstanceLocator serverLocator) {
        fIsengardConnection = connection;
        fServerFailoverPolicy = policy;
        fServerLocator = serverLocator;
    }

    /**
     * Passes a bean class and its parameter on to the low level connection object
     * @param beanClass The bean class to add
     * @param param The parameter for the bean
     */
    public void addBean(Class beanClass, Object param) throws BeanActivationException {
        fIsengardConnection.addBean(beanClass, param);
    }

    /** Returns true if there is a connection with the Enterprise Manager */
    public boolean isConnected() {
        return fIsengardConnection.isConnected();
    }

    /** Returns true if isConnected() and the connected Enterprise Manager is the primary EM */
    public boolean isConnectedToPrimaryEM() {
        // Compares host name and port exactly; the same machine under a different host spelling
        // does not count as the primary.
        if (!isConnected()) {
            return false;
        }
        // Relies on the failover policy always having a failback server.
        String primaryEMHostName = getFailoverPolicy().getFailbackServer().getHostName();
        int primaryEMPort = getFailoverPolicy().getFailbackServer().getPort();
        String currentEMHostName = getServerLocator().getHostName();
        int currentEMPort = getServerLocator().getPort();
        return primaryEMHostName.equals(currentEMHostName) && primaryEMPort == currentEMPort;
    }

    /** Returns the ServerInstanceLocator of the EM */
    public ServerInstanceLocator getServerLocator() {
        return fServerLocator;
    }

    private IServerFailoverPolicy getFailoverPolicy() {
        return fServerFailoverPolicy;
    }

    /** Returns the PostOffice of the connection */
    public PostOffice getPostOffice() {
        return fIsengardConnection.getPostOffice();
    }

    /**
     * Tears down the connection to the EM.
     */
    public void forceDisconnect() {
        fIsengardConnection.tearDownConnection();
    }
}
