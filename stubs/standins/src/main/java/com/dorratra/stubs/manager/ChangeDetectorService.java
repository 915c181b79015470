/*
 * Stand-in for the manager server's change-detector service, which is not part of this code base.
 */
package com.dorratra.stubs.manager;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.rave.server.api.IAgentServiceLocator;
import com.dorratra.rave.server.api.IWatchedAgent;
import com.dorratra.rave.spec.IContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the manager server's change-detector service, registered by {@link ManagerStandIn}.
 * The first time a change-detector agent asks for its service, a service for that agent is
 * registered under the agent's ID; it stores nothing and prints, one line each, every call the
 * agent makes on it: a new data source, the start of a scan, each change event with its item and
 * kind, the end of a scan, a commit, and a crash (a scan the agent dropped).
 */
public class ChangeDetectorService implements IAgentServiceLocator {
    private final PostOffice fPostOffice;
    private final Set fAgents = new HashSet();

    public ChangeDetectorService(PostOffice po) {
        fPostOffice = po;
    }

    public synchronized String getAgentServiceName(String agentName) throws ConnectionException {
        if (fAgents.add(agentName)) {
            RegisteredMessageService service = new RegisteredMessageService(fPostOffice);
            service.allowAllGroupsToAccess();
            try {
                service.registerService(IWatchedAgent.class, agentName, new WatchedAgent());
            } catch (Exception e) {
                fAgents.remove(agentName);
                throw new ConnectionException(e.getMessage());
            }
            ManagerStandIn.print("CHANGE DETECTOR AGENT " + agentName);
        }
        return agentName;
    }

    public String getAgentChangeEventStreamName(String agentName) {
        throw new UnsupportedOperationException("not served by the manager stand-in");
    }

    public String getAgentAdminServiceName(String agentName) {
        throw new UnsupportedOperationException("not served by the manager stand-in");
    }

    /** The server side of one change-detector agent. */
    static class WatchedAgent implements IWatchedAgent {
        public void newDS(IDataSourceInstance ds) {
            ManagerStandIn.print("CHANGE DETECTOR NEW DATA SOURCE " + ds);
        }

        public void startScan(IDataSourceInstance ds) {
            ManagerStandIn.print("CHANGE DETECTOR SCAN START " + ds);
        }

        public void contentChangeEvent(IContentChangeEvent[] events) {
            for (int i = 0; i < events.length; i++) {
                String kind = events[i].isAdditionEvent() ? "ADDED" : events[i].isDeletionEvent() ? "DELETED" : "MODIFIED";
                ManagerStandIn.print("CHANGE " + kind + " " + events[i].getResourceName() + " (" + events[i].getDataSourceInstance() + ")");
            }
        }

        public void endOfScan(IDataSourceInstance ds) {
            ManagerStandIn.print("CHANGE DETECTOR SCAN END " + ds);
        }

        public void commit(IDataSourceInstance ds) {
            ManagerStandIn.print("CHANGE DETECTOR COMMIT " + ds);
        }

        public void crash(IDataSourceInstance ds) {
            ManagerStandIn.print("CHANGE DETECTOR CRASH " + ds);
        }
    }
}
