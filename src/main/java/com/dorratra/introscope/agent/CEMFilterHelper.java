/*
 * Counts, for each business transaction name, how many CEM trace filters are currently open, so
 * isTraceRequestedFor can tell whether any trace is wanted for a name. Filters come in directly
 * through cemFilterCreated and cemFilterRemoved, or from agent control through
 * agentControlAddTTFilter and agentControlRemoveTTFilter. The agent-control path only looks inside
 * AND filters and pulls out the CEM filters held there, either directly or under an OR. One
 * eagerly created instance is shared, and every read and update of the static count map is
 * synchronized on the map.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.CEMBusinessTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Function of this helper class is to keep track of the BT names and store them in the map with names as keys and counters as values.
 * The counter value reflects the number of open CEM filters for a given BT.
 * The getter method returns true if the given BT name is found in this map.
 */
public class CEMFilterHelper implements ICEMFilterListener, IServerConnectionObserver {

    /**
     * Created when the class loads; because the constructor is private, getInstance is the only
     * way to reach it.
     */
    private static CEMFilterHelper kInstance = new CEMFilterHelper();

    private CEMFilterHelper() {
    }

    /**
     * Maps a name to an Integer count. A name is present only while its count is at least 1,
     * because removal deletes the entry instead of storing zero.
     */
    private static HashMap kPublishedBTs = new HashMap();

    public static CEMFilterHelper getInstance() {
        return kInstance;
    }

    public void cemFilterCreated(CEMBusinessTransactionTraceFilter cemFilterInfo) {
        // The read and the put must happen as one step. Without the lock, two concurrent creations
        // for the same name could both read 1 and both store 2, losing a count. Example: the first
        // filter for a name stores 1, the second stores 2.
        synchronized (kPublishedBTs) {
            Integer openBtSessions = (Integer) kPublishedBTs.get(cemFilterInfo.getBusinessTransactionName());
            if (openBtSessions == null) {
                openBtSessions = new Integer(1);
            } else {
                openBtSessions = new Integer(openBtSessions.intValue() + 1);
            }
            kPublishedBTs.put(cemFilterInfo.getBusinessTransactionName(), openBtSessions);
        }
    }

    public void cemFilterCreated(CEMBusinessTransactionTraceFilter[] cemFilterInfo) {
        for (int i = 0; i < cemFilterInfo.length; i++) {
            cemFilterCreated(cemFilterInfo[i]);
        }
    }

    public void cemFilterRemoved(CEMBusinessTransactionTraceFilter cemFilter) {
        synchronized (kPublishedBTs) {
            Integer openBtSessions = (Integer) kPublishedBTs.get(cemFilter.getBusinessTransactionName());
            // A removal for a name with no entry is ignored, so extra removals never drive a count
            // negative.
            if (openBtSessions != null) {
                int temp = openBtSessions.intValue();
                // Example: a count of 2 becomes 1 after one removal. A second removal deletes the
                // key, after which isTraceRequestedFor returns false for that name.
                if (temp == 1) {
                    kPublishedBTs.remove(cemFilter.getBusinessTransactionName());
                } else {
                    int openSessions = temp - 1;
                    kPublishedBTs.put(cemFilter.getBusinessTransactionName(), new Integer(openSessions));
                }
            }
        }
    }

    public void cemFilterRemoved(CEMBusinessTransactionTraceFilter[] cemFilterInfo) {
        for (int i = 0; i < cemFilterInfo.length; i++) {
            cemFilterRemoved(cemFilterInfo[i]);
        }
    }

    public boolean isTraceRequestedFor(String btName) {
        synchronized (kPublishedBTs) {
            return kPublishedBTs.containsKey(btName);
        }
    }

    public void agentControlAddTTFilter(ITransactionTraceFilter filter) {
        // Filters that are not AND filters are ignored, so a bare CEM filter passed here is never
        // counted.
        if (filter instanceof AndTransactionTraceFilter) {
            AndTransactionTraceFilter cemAndThresholdTransactionTraceFilter = (AndTransactionTraceFilter) filter;
            CEMBusinessTransactionTraceFilter[] containedCEMFilterArray = getContainedCEMFilters(cemAndThresholdTransactionTraceFilter);
            // A null result means no CEM or OR child was found, and nothing is counted.
            if (containedCEMFilterArray != null) {
                cemFilterCreated(containedCEMFilterArray);
            }
        }
    }

    public void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
        if (filter instanceof AndTransactionTraceFilter) {
            AndTransactionTraceFilter cemAndThresholdTransactionTraceFilter = (AndTransactionTraceFilter) filter;
            CEMBusinessTransactionTraceFilter[] containedCEMFilterArray = getContainedCEMFilters(cemAndThresholdTransactionTraceFilter);
            // Uses the same extraction as agentControlAddTTFilter, so removing a filter that was
            // added earlier lowers the same names by one each.
            if (containedCEMFilterArray != null) {
                cemFilterRemoved(containedCEMFilterArray);
            }
        }
    }

    /**
     * The remaining agent-control and server-connection callbacks do nothing. Connecting to or
     * disconnecting from a server leaves the counts unchanged.
     */
    public void agentControlSetReportingState(boolean report) {
    }

    public void agentControlStartReportingMetric(AgentMetric metric) {
    }

    public void agentControlStopReportingMetric(AgentMetric metric) {
    }

    public void serverConnected() {
    }

    public void serverConnectionCycleFailed(int cycleCount) {
    }

    public void serverDisconnected() {
    }

    /**
     * Scans the AND filter's children in order and returns as soon as it meets the first child
     * that is either a CEM filter or an OR filter. Any children after that one are never examined.
     */
    public CEMBusinessTransactionTraceFilter[] getContainedCEMFilters(AndTransactionTraceFilter andCEMTransactionTraceFilter) {

        List cemFilters = new ArrayList();
        ITransactionTraceFilter[] containedFilters = andCEMTransactionTraceFilter.getContainedTransactionFilters();

        for (int i = 0; i < containedFilters.length; i++) {

            int filterType = containedFilters[i].ITransactionTraceFilter_getFilterType();

            // A CEM child found directly is returned alone in a one-element array, even if later
            // children are also CEM filters.
            if (CEMBusinessTransactionTraceFilter.getFilterType() == filterType) {
                cemFilters.add(containedFilters[i]);
                return (CEMBusinessTransactionTraceFilter[]) cemFilters.toArray(new CEMBusinessTransactionTraceFilter[0]);

            } else if (OrTransactionTraceFilter.getFilterType() == filterType) {

                // For an OR child, only its direct children that are CEM filters are collected.
                // The result is an empty array, not null, when the OR holds none.
                ITransactionTraceFilter[] filtersArray = ((AFilterListTransactionTraceFilter) containedFilters[i]).getContainedTransactionFilters();
                for (int j = 0; j < filtersArray.length; j++) {
                    filterType = filtersArray[j].ITransactionTraceFilter_getFilterType();
                    if (CEMBusinessTransactionTraceFilter.getFilterType() == filterType) {
                        cemFilters.add(filtersArray[j]);
                    }
                }
                return (CEMBusinessTransactionTraceFilter[]) cemFilters.toArray(new CEMBusinessTransactionTraceFilter[0]);

            }
        }
        // Reached only when no child is a CEM or OR filter, which includes an AND filter with no
        // children.
        return null;
    }
}
