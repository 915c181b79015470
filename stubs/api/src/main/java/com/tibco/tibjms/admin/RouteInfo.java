/*
 * Stand-in for a route of the EMS server's admin API (no registry serves it): a route of the stand-in
 * server (com.dorratra.stubs.ems.EmsStandIn) to another server, connected while that server accepts connections.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class RouteInfo extends AdminRecord {
    RouteInfo(Map<String, String> values) {
        super(values);
    }

    public String getName() {
        return text("Name");
    }

    public boolean isConnected() {
        return flag("Connected");
    }

    public boolean isStalled() {
        return flag("Stalled");
    }

    public long getBacklogCount() {
        return number("BacklogCount");
    }

    public long getBacklogSize() {
        return number("BacklogSize");
    }

    public StatData getInboundStatistics() {
        return statistics("In.");
    }

    public StatData getOutboundStatistics() {
        return statistics("Out.");
    }

    public short getZoneType() {
        return (short) number("ZoneType");
    }

    public String getZoneName() {
        return text("ZoneName");
    }

    public String getURL() {
        return text("URL");
    }

    public boolean isConfigured() {
        return flag("Configured");
    }
}
