/*
 * Stand-in for a bridge of the EMS server's admin API (no registry serves it), as the stand-in server
 * (com.dorratra.stubs.ems.EmsStandIn) holds it: a source destination and the targets its messages are copied to.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class BridgeInfo extends AdminRecord {
    static final int QUEUE = 1;
    static final int TOPIC = 2;

    BridgeInfo(Map<String, String> values) {
        super(values);
    }

    public String getName() {
        return text("Source").substring(text("Source").indexOf(':') + 1);
    }

    public int getType() {
        return text("Source").startsWith("queue:") ? QUEUE : TOPIC;
    }

    public BridgeTarget[] getTargets() {
        return targets("Targets");
    }
}
