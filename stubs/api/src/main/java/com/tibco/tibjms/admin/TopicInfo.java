/*
 * Stand-in for the topic info of the EMS server's admin API (no registry serves it): a topic of the
 * stand-in server (com.dorratra.stubs.ems.EmsStandIn). The monitor calls most getters by reflection, by name.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class TopicInfo extends DestinationInfo {
    TopicInfo(Map<String, String> values) {
        super(values);
    }

    public boolean isMulticastEnabled() {
        return flag("MulticastEnabled");
    }

    public String getChannel() {
        return text("Channel");
    }

    public int getDurableCount() {
        return (int) number("DurableCount");
    }

    public int getSubscriberCount() {
        return (int) number("SubscriberCount");
    }

    public int getActiveDurableCount() {
        return (int) number("ActiveDurableCount");
    }
}
