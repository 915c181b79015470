/*
 * Stand-in for the destination info of the EMS server's admin API (no registry serves it): the
 * settings, held messages and rates of a queue or topic of the stand-in server (com.dorratra.stubs.ems.EmsStandIn).
 * The monitor calls most getters by reflection, by name.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public abstract class DestinationInfo extends AdminRecord {
    DestinationInfo(Map<String, String> values) {
        super(values);
    }

    public String getName() {
        return text("Name");
    }

    public boolean isStatic() {
        return flag("Static");
    }

    public boolean isTemporary() {
        return flag("Temporary");
    }

    public StatData getInboundStatistics() {
        return statistics("In.");
    }

    public StatData getOutboundStatistics() {
        return statistics("Out.");
    }

    public long getPendingMessageCount() {
        return number("PendingMessageCount");
    }

    public long getPendingMessageSize() {
        return number("PendingMessageSize");
    }

    public boolean isSecure() {
        return flag("Secure");
    }

    public String getStore() {
        return text("Store");
    }

    public boolean isGlobal() {
        return flag("Global");
    }

    public boolean isFailsafe() {
        return flag("Failsafe");
    }

    public boolean isSenderName() {
        return flag("SenderName");
    }

    public boolean isSenderNameEnforced() {
        return flag("SenderNameEnforced");
    }

    public BridgeTarget[] getBridgeTargets() {
        return targets("BridgeTargets");
    }

    public int getPrefetch() {
        return (int) number("Prefetch");
    }

    public long getMaxMsgs() {
        return number("MaxMsgs");
    }

    public long getFlowControlMaxBytes() {
        return number("FlowControlMaxBytes");
    }

    public int getOverflowPolicy() {
        return (int) number("OverflowPolicy");
    }

    /** In milliseconds. */
    public long getExpiryOverride() {
        return number("ExpiryOverride");
    }
}
