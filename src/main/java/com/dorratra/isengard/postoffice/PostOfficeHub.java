package com.dorratra.isengard.postoffice;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.registry.RegistryService;
import com.dorratra.util.concurrent.IncrementingNameThreadFactoryOLD;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A hub holds {@link PostOffice post offices} and routes messages between them and, over TCP
 * links, to other hubs. Hub names must be unique among the hubs linked to one server hub.
 * <p>
 * A server hub listens on a port and serves the registry at mailbox 1 of its main post office:
 * <pre>
 * PostOfficeHub hub = new PostOfficeHub("Server", feedback, threadFactory);
 * PostOffice po = new PostOffice(hub, PostOffice.kMainPostOfficeName, 4);  // 4 mailmen; or
 *                                      // hub.getOrCreatePostOffice(name) for one
 * int port = hub.listen(5001);                  // 0 picks a free port
 * </pre>
 * A post office handles the calls it receives on its mailmen (one unless given); a handler that
 * calls a hub which calls back into the same post office needs a second one.
 * A client hub connects to one server hub, uses its registry and routes every message for
 * another hub through it:
 * <pre>
 * PostOfficeHub hub = new PostOfficeHub(uniqueName, feedback, threadFactory);
 * hub.connect(new ServerInstanceLocator("localhost", 5001), client);  // client may be null
 * PostOffice po = hub.getOrCreatePostOffice(PostOffice.kMainPostOfficeName);
 * </pre>
 * The client is told connectedToIsengardServer once the link is up and
 * lostConnectionToIsengardServer when it drops, but not when {@link #close()} ends it.
 */
public class PostOfficeHub {
    private static final Module sModule = new Module("PostOfficeHub");
    /** How long a client waits for the server hub's handshake answer. */
    private static final int kHandshakeTimeoutInMillis = 60000;

    private final String fHubName;
    private final IModuleFeedbackChannel fFeedback;
    private final IThreadFactory fThreadFactory;
    /** PostOfficeSpecifier to local PostOffice. */
    private final Map fPostOffices = new HashMap();
    /** Remote hub name to HubLink. */
    private final Map fLinks = new HashMap();
    /** Name to registered ClassLoader. */
    private final Map fClassLoaders = new LinkedHashMap();
    private Address fRegistryAddress;
    private RegistryService fRegistry;
    private HubLink fServerLink;
    private IIsengardClient fClient;
    private ServerSocket fServerSocket;
    private QueuedExecutor fAsyncExecutor;
    private volatile boolean fClosed;

    public PostOfficeHub(String hubName, IModuleFeedbackChannel feedback, IThreadFactory threadFactory) {
        fHubName = hubName;
        fFeedback = feedback;
        fThreadFactory = threadFactory;
    }

    public String getHubName() {
        return fHubName;
    }

    public IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    public IThreadFactory getThreadFactory() {
        return fThreadFactory;
    }

    /** A single thread running tasks in the order they are handed in. */
    public synchronized Executor getAsyncExecutor() {
        if (fAsyncExecutor == null) {
            fAsyncExecutor = new QueuedExecutor();
            // Created on first use. After close it stays shut down and is not made again.
            fAsyncExecutor.setThreadFactory(new IncrementingNameThreadFactoryOLD("Hub " + fHubName + " Async", fThreadFactory));
        }
        return fAsyncExecutor;
    }

    /**
     * Makes this a server hub: serves the registry in the main post office, if not yet, and
     * accepts links from client hubs on the port.
     *
     * @return the port listened on
     */
    public synchronized int listen(int port) throws IOException {
        if (fRegistry == null) {
            try {
                // A second listen keeps the first registry.
                fRegistry = new RegistryService(getOrCreatePostOffice(PostOffice.kMainPostOfficeName));
            } catch (MailboxInUseException e) {
                // Mailbox 1 being taken here is treated as a programming error.
                throw new UnexpectedExceptionError(e);
            }
        }
        final ServerSocket serverSocket = new ServerSocket(port);
        fServerSocket = serverSocket;
        fThreadFactory.IThreadFactory_createNewThread("Hub " + fHubName + " Listener", new Runnable() {
            public void run() {
                acceptLinks(serverSocket);
            }
        }).start();
        // Port 0 binds a free port; this returns the one actually bound.
        return serverSocket.getLocalPort();
    }

    private void acceptLinks(ServerSocket serverSocket) {
        // Ends when close shuts the server socket. accept then throws, and that is not logged.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // One thread per accepted socket, so a slow handshake does not hold up other hubs.
                fThreadFactory.IThreadFactory_createNewThread("Hub " + fHubName + " Link " + socket.getRemoteSocketAddress(), new Runnable() {
                    public void run() {
                        acceptLink(socket);
                    }
                }).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    fFeedback.error(sModule, "Hub " + fHubName + " cannot accept links", e);
                }
                // Any accept failure stops listening for good.
                return;
            }
        }
    }

    private void acceptLink(Socket socket) {
        try {
            HubLink link = new HubLink(this, socket);
            // Throws if the registry address is not set yet, and the link is refused.
            link.acceptAsServer(getRegistryAddress());
            // Registered only after the handshake, when the remote hub's name is known.
            addLink(link);
            fFeedback.verbose(sModule, "Hub " + link.getRemoteHubName() + " linked from " + socket.getRemoteSocketAddress());
            // Runs the link on this thread until it ends.
            link.run();
        } catch (IOException | ConnectionException e) {
            fFeedback.warn(sModule, "Link from " + socket.getRemoteSocketAddress() + " refused: " + e);
            try {
                socket.close();
            } catch (IOException e2) {
                // closed anyway
            }
        }
    }

    /** A newer link from a hub of the same name replaces the older one. */
    private void addLink(HubLink link) {
        HubLink old;
        synchronized (this) {
            old = (HubLink)fLinks.put(link.getRemoteHubName(), link);
        }
        if (old != null) {
            // Closed outside the lock. linkClosed sees that the name now maps to the new link and
            // leaves it in place.
            old.close();
        }
    }

    /**
     * Makes this a client hub of the server hub at the locator: links to it and uses its
     * registry.
     */
    public void connect(ServerInstanceLocator locator, IIsengardClient client) throws ConnectionException {
        Socket socket = null;
        HubLink link;
        try {
            // A local port of 0 leaves the local end to the system.
            InetAddress localAddress = locator.getLocalPort() == 0 ? null : InetAddress.getByName(locator.getLocalHostName());
            // The factory class comes from the locator, hence the reflection exceptions caught
            // below.
            socket = locator.createSocketFactory().createSocket(locator.getHostName(), locator.getPort(),
                    localAddress, locator.getLocalPort());
            if (locator.getSocketReceiveBufferSize() > 0) {
                socket.setReceiveBufferSize(locator.getSocketReceiveBufferSize());
            }
            if (locator.getSocketSendBufferSize() > 0) {
                socket.setSendBufferSize(locator.getSocketSendBufferSize());
            }
            // The handshake may wait at most 60 seconds for the server hub's answer.
            socket.setSoTimeout(kHandshakeTimeoutInMillis);
            link = new HubLink(this, socket);
            Address registry = link.connectAsClient();
            // Once linked, reads wait without limit.
            socket.setSoTimeout(0);
            synchronized (this) {
                // Set before the link is added or its thread started, so routing and linkClosed
                // find the server link from the start.
                fRegistryAddress = registry;
                fServerLink = link;
                fClient = client;
            }
            addLink(link);
        } catch (IOException | IllegalAccessException | InstantiationException e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e2) {
                // closed anyway
            }
            throw new ConnectionException("Cannot connect to " + locator + ": " + e, e);
        }
        fThreadFactory.IThreadFactory_createNewThread("Hub " + fHubName + " Link " + locator, link).start();
        if (client != null) {
            // Told only after the link thread has started.
            client.connectedToIsengardServer();
        }
    }

    /** Whether a link to another hub is up. */
    public synchronized boolean isConnected() {
        // Any link counts, including a linked client on a server hub.
        return !fLinks.isEmpty();
    }

    void linkClosed(HubLink link) {
        IIsengardClient lostClient = null;
        synchronized (this) {
            // Only the link currently under that name is removed, so closing a replaced link
            // leaves its successor.
            if (fLinks.get(link.getRemoteHubName()) == link) {
                fLinks.remove(link.getRemoteHubName());
            }
            if (link == fServerLink) {
                fServerLink = null;
                fRegistryAddress = null;
                lostClient = fClient;
            }
        }
        // Only a hub that serves the registry drops entries. A link with no known remote hub name
        // is skipped.
        if (fRegistry != null && link.getRemoteHubName() != null) {
            fRegistry.deleteEntriesOfHub(link.getRemoteHubName());
        }
        fFeedback.verbose(sModule, "Link to hub " + link.getRemoteHubName() + " closed");
        // A shutdown through close does not report a lost connection.
        if (lostClient != null && !fClosed) {
            lostClient.lostConnectionToIsengardServer();
        }
    }

    /** Closes the links, the listening socket and the post offices. */
    public void close() {
        // Set first so that links closed below do not report a lost connection.
        fClosed = true;
        List links;
        List postOffices;
        synchronized (this) {
            // Copied under the lock and closed outside it, because closing calls back into
            // linkClosed and removePostOffice, which change these maps.
            links = new ArrayList(fLinks.values());
            postOffices = new ArrayList(fPostOffices.values());
            try {
                if (fServerSocket != null) {
                    // This ends the accept loop in acceptLinks.
                    fServerSocket.close();
                }
            } catch (IOException e) {
                // closed anyway
            }
            if (fAsyncExecutor != null) {
                // Tasks already queued still run.
                fAsyncExecutor.shutdownAfterProcessingCurrentlyQueuedTasks();
            }
        }
        for (Iterator it = links.iterator(); it.hasNext();) {
            ((HubLink)it.next()).close();
        }
        for (Iterator it = postOffices.iterator(); it.hasNext();) {
            ((PostOffice)it.next()).close();
        }
    }

    public synchronized PostOffice getOrCreatePostOffice(String name) {
        PostOffice po = (PostOffice)fPostOffices.get(new PostOfficeSpecifier(fHubName, name));
        // The PostOffice constructor adds itself while this lock is held, so two callers cannot
        // make the same post office. postOfficeAdded calls from this path run with the lock held.
        return po != null ? po : new PostOffice(this, name);
    }

    /** Called by the PostOffice constructor. */
    public void addLocalPostOffice(PostOffice po) {
        PostOffice[] others;
        synchronized (this) {
            // A post office with an equal specifier is replaced without notice.
            fPostOffices.put(po.getSpecifier(), po);
            // Notified outside the lock from a snapshot. The snapshot includes the new post office
            // itself.
            others = (PostOffice[])fPostOffices.values().toArray(new PostOffice[0]);
        }
        for (int i = 0; i < others.length; i++) {
            others[i].postOfficeAdded(po.getSpecifier());
        }
    }

    public void removePostOffice(PostOffice po) {
        PostOffice[] others;
        synchronized (this) {
            // The removed post office is not in the snapshot and is not told.
            fPostOffices.remove(po.getSpecifier());
            others = (PostOffice[])fPostOffices.values().toArray(new PostOffice[0]);
        }
        for (int i = 0; i < others.length; i++) {
            others[i].postOfficeRemoved(po.getSpecifier());
        }
    }

    /** Whether messages to the post office can be routed: it is local or its hub is linked. */
    public synchronized boolean isConnectedPO(PostOfficeSpecifier postOffice) {
        // On a client hub, any post office of another hub counts as reachable while the server
        // link is up, whether or not it exists.
        return fPostOffices.containsKey(postOffice) || getLink(postOffice) != null;
    }

    /** The link to the post office's hub; a client hub routes everything through its server. */
    private HubLink getLink(PostOfficeSpecifier postOffice) {
        HubLink link = (HubLink)fLinks.get(postOffice.getHubName());
        // A client hub sends everything for another hub over its server link; e.g. client "C"
        // reaches "D:main" through its link to the server. A post office of this hub's own name
        // never falls back.
        if (link == null && !fHubName.equals(postOffice.getHubName())) {
            link = fServerLink;
        }
        return link;
    }

    public synchronized Address getRegistryAddress() throws ConnectionException {
        if (fRegistryAddress == null) {
            // Set by setRegistryAddress or connect, and cleared when the server link closes.
            throw new ConnectionException("Hub " + fHubName + " has no registry: it neither listens nor is connected");
        }
        return fRegistryAddress;
    }

    /** Called when the registry mailbox registers. */
    public synchronized void setRegistryAddress(Address registryAddress) {
        fRegistryAddress = registryAddress;
    }

    /** The registry if this hub serves it, else null. */
    public IRegistryServiceLocal getLocalRegistry() {
        return fRegistry;
    }

    /** Hands a message to a local post office or to the link toward its hub. */
    public void routeMessage(AMessage message, Address destination) throws MessageUndeliverableException {
        PostOffice po;
        HubLink link;
        // Looked up under the lock but delivered outside it, so a slow delivery does not block the
        // hub.
        synchronized (this) {
            po = (PostOffice)fPostOffices.get(destination.getPostOffice());
            link = getLink(destination.getPostOffice());
        }
        // A local post office is tried before any link.
        if (po != null) {
            po.deliverFromHub(message, destination);
        } else if (link != null) {
            link.send(message, destination);
        } else {
            throw new MessageUndeliverableException("No route from hub " + fHubName + " to " + destination);
        }
    }

    /**
     * Routes a message read from a link; when it cannot go on, its source is told.
     */
    void receive(AMessage message, Address destination) {
        try {
            routeMessage(message, destination);
        } catch (MessageUndeliverableException e) {
            // A message without a source is dropped silently.
            if (message.getSourceAddress() != null) {
                try {
                    // The notice itself has no source, so if it cannot be delivered it is only
                    // logged.
                    routeMessage(new MessageUndeliverableMessage(message, destination, e.getMessage(), null), message.getSourceAddress());
                } catch (MessageUndeliverableException e2) {
                    fFeedback.debug(sModule, "Dropped undeliverable " + message.toString(destination));
                }
            }
        }
    }

    public void reportUnrecoverableException(Throwable t) {
        fFeedback.error(sModule, "Hub " + fHubName + " caught an unexpected exception", t);
    }

    public synchronized void registerClassLoader(ClassLoader loader, String name) {
        // A loader put again under an existing name keeps that name's place in the lookup order,
        // because LinkedHashMap order does not change on re-insertion.
        fClassLoaders.put(name, loader);
    }

    public synchronized void unregisterClassLoader(ClassLoader loader, String name) {
        // Only the loader still under that name is removed, so a replaced owner cannot remove its
        // successor.
        if (fClassLoaders.get(name) == loader) {
            fClassLoaders.remove(name);
        }
    }

    public ClassLoader getDefaultClassloader() {
        return PostOfficeHub.class.getClassLoader();
    }

    /** The registered class loaders, then the default one. */
    synchronized ClassLoader[] getClassLoaders() {
        List loaders = new ArrayList(fClassLoaders.values());
        // The default loader is always tried last. A new array is made each call, so the input
        // stream loops over it without the hub lock.
        loaders.add(getDefaultClassloader());
        return (ClassLoader[])loaders.toArray(new ClassLoader[0]);
    }

    public String toString() {
        return "PostOfficeHub[" + fHubName + ']';
    }
}
