/*
 * Stand-in for the server info of the EMS server's admin API (no registry serves it): the settings and
 * current totals of the stand-in server (com.dorratra.stubs.ems.EmsStandIn). The monitor calls most getters by
 * reflection, by name.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class ServerInfo extends AdminRecord {
    ServerInfo(Map<String, String> values) {
        super(values);
    }

    public String getServerName() {
        return text("ServerName");
    }

    /**
     * Gives the version as a String, or null when the server sent it empty or not at all, unlike
     * the library's ServerInfo, which returns a VersionInfo object.
     */
    public Object getVersionInfo() {
        return text("VersionInfo");
    }

    public boolean isRoutingEnabled() {
        return flag("RoutingEnabled");
    }

    public boolean isMulticastEnabled() {
        return flag("MulticastEnabled");
    }

    public String getBackupName() {
        return text("BackupName");
    }

    /** In milliseconds since 1970. */
    public long getStartTime() {
        return number("StartTime");
    }

    public String getURL() {
        return text("URL");
    }

    /** 3 is standby. */
    public int getState() {
        return (int) number("State");
    }

    public String getFaultTolerantURL() {
        return text("FaultTolerantURL");
    }

    public long getConnectionCount() {
        return number("ConnectionCount");
    }

    public long getSessionCount() {
        return number("SessionCount");
    }

    public long getProducerCount() {
        return number("ProducerCount");
    }

    public long getConsumerCount() {
        return number("ConsumerCount");
    }

    public long getDurableCount() {
        return number("DurableCount");
    }

    public long getQueueCount() {
        return number("QueueCount");
    }

    public long getTopicCount() {
        return number("TopicCount");
    }

    public long getPendingMessageCount() {
        return number("PendingMessageCount");
    }

    public long getPendingMessageSize() {
        return number("PendingMessageSize");
    }

    public long getMsgMem() {
        return number("MsgMem");
    }

    public long getSyncDBSize() {
        return number("SyncDBSize");
    }

    public long getAsyncDBSize() {
        return number("AsyncDBSize");
    }

    public long getLogFileSize() {
        return number("LogFileSize");
    }

    public long getInboundMessageRate() {
        return number("InboundMessageRate");
    }

    public long getInboundBytesRate() {
        return number("InboundBytesRate");
    }

    public long getOutboundMessageRate() {
        return number("OutboundMessageRate");
    }

    public long getOutboundBytesRate() {
        return number("OutboundBytesRate");
    }

    public long getReserveMemory() {
        return number("ReserveMemory");
    }

    public long getLogFileMaxSize() {
        return number("LogFileMaxSize");
    }

    public long getMaxConnections() {
        return number("MaxConnections");
    }

    public long getMaxMsgMemory() {
        return number("MaxMsgMemory");
    }

    public long getMaxStatisticsMemory() {
        return number("MaxStatisticsMemory");
    }

    public long getClientHeartbeatServerInterval() {
        return number("ClientHeartbeatServerInterval");
    }

    public long getClientTimeoutServerConnection() {
        return number("ClientTimeoutServerConnection");
    }

    public long getFaultTolerantActivation() {
        return number("FaultTolerantActivation");
    }

    public long getFaultTolerantHeartbeat() {
        return number("FaultTolerantHeartbeat");
    }

    public long getFaultTolerantReconnectTimeout() {
        return number("FaultTolerantReconnectTimeout");
    }

    public long getServerHeartbeatClientInterval() {
        return number("ServerHeartbeatClientInterval");
    }

    public long getServerHeartbeatServerInterval() {
        return number("ServerHeartbeatServerInterval");
    }

    public long getServerTimeoutServerConnection() {
        return number("ServerTimeoutServerConnection");
    }

    public long getServerTimeoutClientConnection() {
        return number("ServerTimeoutClientConnection");
    }

    public long getStoreAsyncMinimum() {
        return number("StoreAsyncMinimum");
    }

    public long getStoreMinimum() {
        return number("StoreMinimum");
    }

    public long getStoreSyncMinimum() {
        return number("StoreSyncMinimum");
    }

    public boolean isAuthorizationEnabled() {
        return flag("AuthorizationEnabled");
    }

    public boolean isFlowControlEnabled() {
        return flag("FlowControlEnabled");
    }

    public boolean isMessageSwappingEnabled() {
        return flag("MessageSwappingEnabled");
    }

    public boolean isStoreTruncateEnabled() {
        return flag("StoreTruncateEnabled");
    }

    public boolean isTibrvTransportsEnabled() {
        return flag("TibrvTransportsEnabled");
    }

    public boolean isTibssTransportsEnabled() {
        return flag("TibssTransportsEnabled");
    }

    public boolean getFaultTolerantFailoverReread() {
        return flag("FaultTolerantFailoverReread");
    }

    public boolean isStatisticsEnabled() {
        return flag("StatisticsEnabled");
    }

    /** In milliseconds. */
    public long getStatisticsCleanupInterval() {
        return number("StatisticsCleanupInterval");
    }

    public long getRouteRecoverCount() {
        return number("RouteRecoverCount");
    }

    /** In milliseconds. */
    public long getRouteRecoverInterval() {
        return number("RouteRecoverInterval");
    }
}
