package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.thread.IThreadFactory;

/**
 * One connection of the agent to a server: a client hub linked to the server's hub, its main post
 * office, and a container for the beans the agent offers the server. The client is told when the
 * link drops, but not when the connection is torn down on purpose.
 */
public class IsengardClientConnection {
    /**
     * Counts connect calls across all connections in the process; read and written only under the
     * class lock.
     */
    private static int sConnectionCount;

    private final ServerInstanceLocator fLocator;
    private final IThreadFactory fThreadFactory;
    private final IModuleFeedbackChannel fFeedback;
    private final IIsengardClient fClient;

    private PostOfficeHub fHub;
    private PostOffice fPostOffice;
    private BeanContainerCore fBeanContainer;

    public IsengardClientConnection(TransportConfiguration transportConfig, ServerInstanceLocator locator,
                                    IThreadFactory threadFactory, IModuleFeedbackChannel feedback, IIsengardClient client) {
        fLocator = locator;
        fThreadFactory = threadFactory;
        fFeedback = feedback;
        fClient = client;
    }

    /**
     * Links a new client hub to the server's hub. Its name is unique among the agent's connections,
     * as the server requires of the hubs linked to it.
     */
    public void connect() throws ConnectionException {
        String hubName;
        // The class lock, because sConnectionCount is static. A resulting name looks like "Agent
        // host1 12345678-3".
        synchronized (IsengardClientConnection.class) {
            hubName = new StringBuffer("Agent ").append(fLocator.getLocalHostName()).append(' ')
                    .append(System.identityHashCode(this)).append('-').append(++sConnectionCount).toString();
        }
        PostOfficeHub hub = new PostOfficeHub(hubName, fFeedback, fThreadFactory);
        // Created before linking. If linking fails, the hub is closed and the fields keep their
        // previous values.
        PostOffice po = hub.getOrCreatePostOffice(PostOffice.kMainPostOfficeName);
        try {
            hub.connect(fLocator, fClient);
        } catch (ConnectionException e) {
            // Close the unlinked hub so that a failed attempt leaves nothing open.
            hub.close();
            throw e;
        }
        // The three fields are set together under the lock, only after the link is up, so
        // isConnected turns true only for a linked hub.
        synchronized (this) {
            fHub = hub;
            fPostOffice = po;
            fBeanContainer = new BeanContainerCore(po);
        }
    }

    /**
     * tearDownConnection leaves fPostOffice set, so this still returns the last post office after
     * teardown.
     */
    public synchronized PostOffice getPostOffice() {
        return fPostOffice;
    }

    /**
     * Starts a bean of the class in the connection's post office; the bean gets the parameter as
     * its instance data.
     */
    public void addBean(Class beanClass, Object param) throws BeanActivationException {
        BeanContainerCore container;
        synchronized (this) {
            // Read under the lock, but the bean is started outside it, so a slow start does not
            // block isConnected or tearDownConnection.
            container = fBeanContainer;
        }
        if (container == null) {
            throw new BeanActivationException("Not connected");
        }
        IsengardBeanDescriptor descriptor = new IsengardBeanDescriptor("agent", beanClass);
        descriptor.setInstanceData(param);
        container.addBean(descriptor);
    }

    /**
     * True from a successful connect until the connection is torn down, also after the link has
     * dropped: the connection manager then still tears it down and reports the loss.
     */
    public synchronized boolean isConnected() {
        return fHub != null;
    }

    /**
     * Stops the beans and closes the hub; later calls do nothing.
     */
    public void tearDownConnection() {
        PostOfficeHub hub;
        BeanContainerCore container;
        // Fields are taken and cleared under the lock and closed outside it. Only the caller that
        // took non-null values closes them, so a second call closes nothing.
        synchronized (this) {
            hub = fHub;
            container = fBeanContainer;
            fHub = null;
            fBeanContainer = null;
        }
        // The beans are stopped before the hub they use is closed.
        if (container != null) {
            container.close();
        }
        if (hub != null) {
            hub.close();
        }
    }

    /**
     * @return the server and socket type, e.g. "localhost:5001 (default)"
     */
    public String getClientTransportString() {
        return fLocator.toString();
    }
}
