/*
 * Stand-in for the manager server (collector) that agents report to, which is not part of this code
 * base.
 */
package com.dorratra.stubs.manager;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.api.IPropertySpecifier;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.spec.server.beans.clamp.IAgentEventService;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.beans.properties.PropertyEvent;
import com.dorratra.introscope.spec.server.beans.properties.PropertyNotification;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the manager server (collector) that agents report to. It opens a server hub of the
 * project's own messaging framework on a port and registers the services an agent looks up: the
 * load balancer, which keeps every agent here and lets it send; the agent manager, which makes a
 * bridge per connected agent; the property service, answering from this JVM's system properties;
 * the application map service; and the event service. It stores nothing and computes nothing: it
 * prints, one line each, every agent that registers, and of every timeslice each metric's full
 * name and value, and each event and transaction trace it receives.
 * <p>
 * Usage: <code>ManagerStandIn [port]</code>, the port defaulting to 5001, the agent's default.
 */
public class ManagerStandIn {
    private static final int kDefaultPort = 5001;

    /** The aging period, in milliseconds, this manager sets for the agents' application maps. */
    private static final long kApplicationMapAgingMillis = 15000L;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : kDefaultPort;
        PostOfficeHub hub = new PostOfficeHub("Manager", new SystemOutFeedbackChannel("Manager", SeverityLevel.WARN),
                                              new DefaultThreadFactory(DefaultThreadFactory.kGenerateUserThreads));
        PostOffice po = hub.getOrCreatePostOffice(PostOffice.kMainPostOfficeName);
        port = hub.listen(port);
        register(po, ILoadBalancer.class, new LoadBalancer());
        register(po, IAgentManager.class, new AgentManager(po));
        register(po, IPropertyService.class, new PropertyService());
        register(po, IAppMapAgentService.class, new AppMapAgentService());
        register(po, IAgentEventService.class, new AgentEventService());
        register(po, com.dorratra.rave.server.api.IAgentServiceLocator.class, new ChangeDetectorService(po));
        print("LISTENING on port " + port);
    }

    private static void register(PostOffice po, Class serviceInterface, IMessageService handler) throws Exception {
        RegisteredMessageService service = new RegisteredMessageService(po);
        service.allowAllGroupsToAccess();
        service.registerService(serviceInterface, handler);
    }

    static synchronized void print(String line) {
        System.out.println(line);
    }

    /**
     * One line for an event or a transaction trace: its resource, start, duration, parameters and
     * the number of components it called.
     */
    static String describe(IEventDataNode node) {
        return new StringBuffer().append(node.getResource()).append(" start=").append(node.getStartTime())
                .append(" duration=").append(node.getDuration()).append(" parameters=").append(node.getParameters())
                .append(" called=").append(node.getSubNodeCount()).toString();
    }

    /** Keeps every agent here: no other collector to go to, and sending is allowed. */
    static class LoadBalancer implements ILoadBalancer {
        public ReconnectInfo getCollectorToReconnectTo(String host, String user, String jvmArguments, int psId,
                                                       String appServerName) {
            return null;
        }

        public AdvancedReconnectInfo getCollectorReconnectList(String host, String user, String jvmArguments,
                                                               String appServerName, int psId, String agentEncoding,
                                                               boolean allowSend) {
            return new AdvancedReconnectInfo(ReconnectInfo.kEmptyReconnectInfoArray, false, true, true,
                                             System.currentTimeMillis());
        }

        public void registerLoadBalancerNotification(LoadBalancerNotificationCallback callback, String agentName) {
        }
    }

    /**
     * Makes the bridge of each connecting agent, a service of its own whose calls carry the agent's
     * data. A bridge is dropped when its agent registers again through a new one.
     */
    static class AgentManager implements IAgentManager {
        private final PostOffice fPostOffice;
        private final Map fBridgeServices = new HashMap();

        AgentManager(PostOffice po) {
            fPostOffice = po;
        }

        public MessageServiceInfo createNewAgentBridgeService(Address asyncControlChannel,
                                                              MessageServiceInfo syncControlChannel) throws ConnectionException {
            MessageService service = new MessageService(fPostOffice);
            try {
                service.initialize(IAgentBridgeService.class, new AgentBridge(this, service,
                        (IAsyncAgentControlChannel) AAsyncMessagePipeEndpoint.getPipe(fPostOffice,
                                IAsyncAgentControlChannel.class, asyncControlChannel)));
            } catch (InvalidIsengardInterface e) {
                service.close();
                throw new ConnectionException(e.getMessage());
            }
            return new MessageServiceInfo(service.getAddress(), IAgentBridgeService.class.getName(), null);
        }

        synchronized void registered(String agentName, MessageService service) {
            MessageService old = (MessageService) fBridgeServices.put(agentName, service);
            if (old != null && old != service) {
                old.close();
            }
        }
    }

    /** The server side of one agent's connection. */
    static class AgentBridge implements IAgentBridgeService {
        private final AgentManager fManager;
        private final MessageService fService;
        private final IAsyncAgentControlChannel fControlChannel;
        private String fHostAndProcess;
        private volatile String fAgentName;

        AgentBridge(AgentManager manager, MessageService service, IAsyncAgentControlChannel controlChannel) {
            fManager = manager;
            fService = service;
            fControlChannel = controlChannel;
        }

        public String handleRegisterAgent(String hostName, String ipAddress, String processName,
                                          String requestedAgentName, boolean isClonedAgent, boolean okToDisconnect,
                                          String socketType, int[] transactionTraceFilterTypes) {
            fHostAndProcess = hostName + '|' + processName + '|';
            fAgentName = fHostAndProcess + requestedAgentName;
            fManager.registered(fAgentName, fService);
            print("AGENT REGISTERED " + fAgentName + " (" + ipAddress + ", socket " + socketType + ")");
            return requestedAgentName;
        }

        public void handleClientReadyToSendData() {
        }

        public void handleTimeslice(ICompressedTimesliceData timeslice, AgentMetric[] deadMetrics,
                                    boolean sendingRawDataPointsWithBlame) {
            AgentMetricData[] data = timeslice.toArray();
            print("TIMESLICE " + fAgentName + " (" + data.length + " metrics)");
            for (int i = 0; i < data.length; i++) {
                print("METRIC " + fAgentName + '|' + data[i].getAgentMetric().getAttributeURL() + " = "
                      + data[i].getDataValue().getValueAsString());
            }
            for (int i = 0; deadMetrics != null && i < deadMetrics.length; i++) {
                print("METRIC GONE " + fAgentName + '|' + deadMetrics[i].getAttributeURL());
            }
        }

        public void handleTransactions(TransactionComponentData[] transactions) {
            for (int i = 0; i < transactions.length; i++) {
                print("TRACE " + fAgentName + ' ' + describe(transactions[i]));
            }
        }

        /** Grants the new name and tells the agent so through its control channel. */
        public void handleRenameAgent(String newAgentName) throws ConnectionException {
            print("AGENT RENAMED " + fAgentName + " to " + fHostAndProcess + newAgentName);
            fAgentName = fHostAndProcess + newAgentName;
            fManager.registered(fAgentName, fService);
            fControlChannel.setActualName(newAgentName);
        }

        public void handleClientDynamicStatusChanged(int newStatus) {
            print("AGENT STATUS " + fAgentName + " " + newStatus);
        }

        public void setMetricShutoffState(AgentMetric metric, boolean isShutoff) {
            print("METRIC " + (isShutoff ? "OFF " : "ON ") + fAgentName + '|' + metric.getAttributeURL());
        }

        public long getGranularityForAgent() {
            return kApplicationMapAgingMillis;
        }
    }

    /** Answers from the system properties of this JVM; the agent uses its defaults for the others. */
    static class PropertyService implements IPropertyService {
        public String getProperty(String structureName) {
            return System.getProperty(structureName);
        }

        public void getPropertiesAsync(IPropertySpecifier spec, PropertyNotification notificationCallback) {
            throw new UnsupportedOperationException("not served by the manager stand-in");
        }

        public PropertyEvent[] getProperties(IPropertySpecifier spec) {
            throw new UnsupportedOperationException("not served by the manager stand-in");
        }

        public int getNumberOfOngoingMatchers() {
            throw new UnsupportedOperationException("not served by the manager stand-in");
        }

        public String getProperty(String group, String name) {
            throw new UnsupportedOperationException("not served by the manager stand-in");
        }

        public File getInstallationRootDirectory() {
            throw new UnsupportedOperationException("not served by the manager stand-in");
        }
    }

    static class AppMapAgentService implements IAppMapAgentService {
    }

    static class AgentEventService implements IAgentEventService {
        public void publishEvent(IEventDataNode event) {
            print("EVENT " + describe(event));
        }
    }
}
