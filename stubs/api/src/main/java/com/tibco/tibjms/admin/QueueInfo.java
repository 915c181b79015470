/*
 * Stand-in for the queue info of the EMS server's admin API (no registry serves it): a queue of the
 * stand-in server (com.dorratra.stubs.ems.EmsStandIn). The monitor calls most getters by reflection, by name.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class QueueInfo extends DestinationInfo {
    QueueInfo(Map<String, String> values) {
        super(values);
    }

    public boolean isRouted() {
        return flag("Routed");
    }

    public boolean isExclusive() {
        return flag("Exclusive");
    }

    public int getMaxRedelivery() {
        return (int) number("MaxRedelivery");
    }

    public String getRouteName() {
        return text("RouteName");
    }

    public boolean isRouteConnected() {
        return flag("RouteConnected");
    }

    public long getDeliveredMessageCount() {
        return number("DeliveredMessageCount");
    }

    public long getInTransitMessageCount() {
        return number("InTransitMessageCount");
    }

    public int getReceiverCount() {
        return (int) number("ReceiverCount");
    }
}
