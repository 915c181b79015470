package com.dorratra.rave.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.messageprimitives.service.ServiceNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.rave.server.api.IAgentServiceLocator;
import com.dorratra.rave.server.api.IWatchedAgent;
import com.dorratra.rave.utils.IsengardClassloaderRegistrator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Hands out the server-side IWatchedAgent proxy, blocking until the primary EM connection is up.
 * On connectionDown the cached service name and known proxies are dropped, so the next fetch
 * recreates the bean and marks older proxies stale.
 */
class ConnectionManager implements IServerConnectionNotification {

  private boolean                destroyed;
  private String                 watchedAgentSvcName;
  private RaveAgent        raveAgent;
  private IAgent                 agent;
  private IModuleFeedbackChannel      feedback;
  private Collection             connectionListeners;
  private Collection             connectedProxies;
  private int                    connUpCounter;

  ConnectionManager(RaveAgent raveAgent, IAgent coreAgent, IModuleFeedbackChannel feedback) {
    synchronized (this) {
      this.agent = coreAgent;
      this.raveAgent = raveAgent;
      this.agent.IAgent_getIsengardServerConnection().addConnectionObserver(this);
      this.feedback = feedback;
      this.connectionListeners = new LinkedList();
      this.connectedProxies = new HashSet();
      connUpCounter = 0;
    }
  }

  private final void checkDestroyed() {
    if (!destroyed) {
      return;
    }
    throw new StopCollectionException("The connection manager has been destroyed (most likely the ChangeDetector agent extension has been shutdown)!");
  }

  /**
   * Connect to the server side of our agent.
   */
  IWatchedAgent getWatchedAgentBean() {
    try {
      return getWatchedAgentBeanInternal();
    } catch (StopChangeDetectorExtensionException e) {
      // ChangeDetector extension is no longer working, shut down
      raveAgent.shutDown();
      throw new StopCollectionException("ChangeDetector agent extension shutting down.");
    }
  }

  /**
   * Proxies are compared by identity, so any proxy obtained before the last connectionDown is
   * reported as stale.
   */
  synchronized boolean staleWatchedAgentBean(IWatchedAgent watchedAgentBean) {
    return !connectedProxies.contains(new ProxyWrapper(watchedAgentBean));
  }

  /**
   * Retry loop: a ConnectionException waits the configured number of seconds and tries again with
   * no limit. A missing locator service is retried only once before shutdown. Any other
   * ServiceException shuts the extension down.
   */
  private final IWatchedAgent getWatchedAgentBeanInternal() throws StopChangeDetectorExtensionException {
    int beanFetchAttempts = 0;
    int pause = 0;
    while (true) {
      // Go outside the sync block for pauses so other synchronized calls are not blocked
      if (pause != 0) {
        pause(pause);
        pause = 0;
      }
      ConnectedServer srvConn = getIsengardConnection(); // also waits for connection to be up
      synchronized (this) {
        checkDestroyed();
        try {
          PostOffice po = srvConn.getPostOffice();
          // if we don't have the name of a registered ChangeDetector service no feedback channel has been
          // set up yet
          if (watchedAgentSvcName == null) {
            feedback.info("Creating server comm channel...");
            // first get the IAgentServiceLocator service, then get specific agent-related services.
            IAgentServiceLocator agentRegSvc = null;
            // make sure we use the PostOffice classloader
            IsengardClassloaderRegistrator.setClassloaderOnHub(po.getPostOfficeHub());
            try {
              agentRegSvc = (IAgentServiceLocator) MessageServiceFactory.getService(po, IAgentServiceLocator.class);
            } catch (ServiceNotFoundException ex) {
              // if we didn't manage to locate the agent service on the EM, the agent is
              // effectively out of commission
              if (beanFetchAttempts < 1) {
                // This allows exactly one retry. A second failure falls through to shutdown.
                beanFetchAttempts++;
                feedback.warn("Failed to locate server side services, attempting once more...");
                pause = raveAgent.getRaveConfig().getWaitTimeBetweenConnectsInSec();
                continue;
              }
              String msg = "ChangeDetector server component not available in EM. ChangeDetector agent extension will shut down!";
              feedback.error(msg, ex);
              stopAgent(msg);
              // we should never get here, stopAgent throws an exception...
              stopChangeDetectorExtension();
            }
            // The bean is created and the listeners are notified only when the service name is
            // unset, meaning the first fetch after startup or after connectionDown.
            createAgentBean(srvConn);
            // cache the service name for later reuse if needed
            watchedAgentSvcName = agentRegSvc.getAgentServiceName(raveAgent.getName());
            // send any registered change listeners an agent name mapping notification
            raveAgent.startAgentNameMappingNotification();
            sendListernersNotifications(srvConn);
            feedback.info("Server comm channel created!");
          }

          // get the active IWatchedAgent
          IWatchedAgent conn;
          try {
            conn = (IWatchedAgent) MessageServiceFactory.getService(po, IWatchedAgent.class, watchedAgentSvcName);
          } catch (ServiceNotFoundException ex) {
            // this shouldn't happen unless the EM forgets about the ChangeDetector service...
            throw new ConnectionException(ex);
          }
          // registered proxies - to check for stale proxies on subsequent EM connections 
          connectedProxies.add(new ProxyWrapper(conn));
          return conn;
        } catch (ConnectionException ex) {
          // just retry
          feedback.info("Caught ConnectionException while connecting, retrying... " + ex.getMessage());
          pause = raveAgent.getRaveConfig().getWaitTimeBetweenConnectsInSec();
          // Clears the one-retry budget, so each new connection gets its own retry.
          beanFetchAttempts = 0;
        } catch (ServiceException ex) {
          feedback.error("Unexpected exception!", ex);
          stopChangeDetectorExtension();
        }
      }
    }
  }

  private final void stopAgent(String msg) {
    raveAgent.shutDown();
    throw new StopCollectionException(msg);
  }

  /**
   * The int multiplication overflows for values above about 2,147,483 seconds.
   */
  private void pause(int timeInSec) {
    try {
      // pause for a while
      Thread.sleep(timeInSec * 1000);
    } catch (InterruptedException e) {
      feedback.warn("Unexpected InterruptedException, ignoring...", e);
    }
  }

  /** ************************** Connection handling ******************************* */

  /// wait for an active connection to the Introscope EM before proceeding
  private final ConnectedServer getIsengardConnection() {
    // Loops until a connection to the primary EM exists, or until destroy, at which point
    // checkDestroyed throws before waiting or after waking.
    while (true) {
      try {
        // taking a copy so that we can check if a connectionUp has been issued
        // since the ISC.getConnectedServer() call was issued. Below is a small
        // timing window that might have us wait forever
        int copyConnUpCounter;
        synchronized (this) {
          copyConnUpCounter = connUpCounter;
        }
        ConnectedServer srvConn = agent.IAgent_getIsengardServerConnection()
            .getConnectedServer();
        if (srvConn != null && srvConn.isConnectedToPrimaryEM()) {
          return srvConn;
        }
        synchronized (this) {
          checkDestroyed();
          // Waits only if no connectionUp occurred since the counter was copied. Otherwise a
          // notify sent between the getConnectedServer call and the wait would be missed and this
          // would block forever.
          if (copyConnUpCounter == connUpCounter) {
            feedback.info("Waiting for communication to primary server to be reestablished...");
            this.wait();
            checkDestroyed();
          }
        }
      } catch (InterruptedException e) {
        feedback.warn("This thread should not be interrupted, ignoring...", e);
      }
    }
  }

  // allow any registered connection listeners to opt in on the connection
  private void sendListernersNotifications(ConnectedServer srvConn) throws ConnectionException {
    Iterator iter = connectionListeners.iterator();
    while (iter.hasNext()) {
      ((IConnectionUpListener) iter.next()).connectionUp(srvConn);
    }
  }

  /**
   * EntryAlreadyExistsException is not logged but still shuts the extension down. A
   * ConnectionException cause is rethrown so the caller retries.
   */
  private void createAgentBean(ConnectedServer srvConn) throws ConnectionException, StopChangeDetectorExtensionException {
    try {
      srvConn.addBean(RaveAgentBean.class, new AgentBeanParamContainer(raveAgent, feedback));
    } catch (BeanActivationException e) {
      Throwable t = e.getCause();
      if (t instanceof ConnectionException) {
        throw (ConnectionException) t;
      }
      if (! (t instanceof EntryAlreadyExistsException)) {
        feedback.error("Unexpected exception activating ChangeDetector agent service.", e);
      }
      // agent should be shut down
      stopChangeDetectorExtension();
    }
  }

  /** ********************** IServerConnectionNotification Methods ********************************** */
  public synchronized void connectionUp() {
    if (destroyed) {
      return;
    }
    // bump the counter so that waiters in getIsengardConnection() notice the new connection
    connUpCounter++;
    // Keeps the counter non-negative. The wrap to 0 can match a stale copy only after about 2^31
    // connectionUp calls.
    connUpCounter %= Integer.MAX_VALUE;
    this.notifyAll(); // let getIsengardConnection() proceed with connecting
  }

  public synchronized void connectionDown() {
    watchedAgentSvcName = null;
    connectedProxies.clear();
  }

  /**
   * Idempotent. Wakes threads waiting in getIsengardConnection so they can observe destroyed and
   * throw StopCollectionException.
   */
  synchronized void destroy() {
    if (destroyed) {
      return;
    }
    agent.IAgent_getIsengardServerConnection().removeConnectionObserver(this);
    destroyed = true;
    this.notifyAll(); // free any waiters
  }

  /** *************************** Listener handling Methods ******************************* */

  synchronized void addConnectionUpListener(IConnectionUpListener listener) {
    connectionListeners.add(listener);
  }

  synchronized void rmConnectionUpListener(IConnectionUpListener listener) {
    connectionListeners.remove(listener);
  }

  // Wait for Isengard
  static void waitIsengardReady(IAgent coreAgent, IModuleFeedbackChannel feedback, int waitTimeInSec, int numAttempts) {
    if (coreAgent.IAgent_getIsengardServerConnection() != null) {
      // Isengard available now, continue
      return;
    }
    feedback.info("Isengard not available yet, waiting...");
    // Isengard not yet up. Wait for Isengard for numAttempts * waitTimeInSec
    do {
      try {
        feedback.debug("Waiting for Isengard for " + waitTimeInSec + " seconds... (" + numAttempts + ")");
        Thread.sleep(waitTimeInSec * 1000);
      } catch (InterruptedException e) {
        feedback.warn("Unexpected InterruptedException, ignoring...", e);
        numAttempts++;
      }
      numAttempts--;
    } while (coreAgent.IAgent_getIsengardServerConnection() == null && numAttempts > 0);
    // If Isengard is still not up, throw a runtime exception
    if (coreAgent.IAgent_getIsengardServerConnection() == null) {
      String msg = "Isengard not available yet, giving up... ChangeDetector extension will not be started.";
      feedback.error(msg);
      throw new RuntimeException(msg);
    }
    // Isengard became available, return
    feedback.info("Isengard enabled.");
  }

  /**
   * Shutdown ChangeDetector extension. Stop collection and throw a StopChangeDetectorExtensionException to halt
   * agent thread.
   */
  private final void stopChangeDetectorExtension() throws StopChangeDetectorExtensionException {
    // first cleanly shut down stuff we might have started
    destroy();
    throw new StopChangeDetectorExtensionException();
  }

  /** *************************** inner class ******************************* */

  private static final class StopChangeDetectorExtensionException extends Exception {
    private static final long serialVersionUID = 1L;

  }

  /**
   * Wraps a proxy so HashSet membership uses reference identity instead of the proxy's own
   * equals/hashCode.
   */
  private static final class ProxyWrapper {

    private final IWatchedAgent watchedAgent;

    private ProxyWrapper(IWatchedAgent watchedAgent) {
      this.watchedAgent = watchedAgent;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof ProxyWrapper && ((ProxyWrapper) other).watchedAgent == watchedAgent;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(watchedAgent);
    }
  }

}
