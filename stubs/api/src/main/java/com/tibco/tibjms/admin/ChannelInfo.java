/*
 * Stand-in for a multicast channel of the EMS server's admin API (no registry serves it): the settings
 * and current statistics of a channel of the stand-in server (com.dorratra.stubs.ems.EmsStandIn).
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class ChannelInfo extends AdminRecord {
    ChannelInfo(Map<String, String> values) {
        super(values);
    }

    public String getName() {
        return text("Name");
    }

    public StatData getStatistics() {
        return statistics("In.");
    }

    public long getBacklogCount() {
        return number("BacklogCount");
    }

    public long getBacklogSize() {
        return number("BacklogSize");
    }

    public boolean isActive() {
        return flag("Active");
    }

    public String getInterface() {
        return text("Interface");
    }

    public String getAddress() {
        return text("Address");
    }

    public long getMaxRate() {
        return number("MaxRate");
    }

    public long getMaxTime() {
        return number("MaxTime");
    }

    public int getPriority() {
        return (int) number("Priority");
    }

    public long getTtl() {
        return number("Ttl");
    }
}
