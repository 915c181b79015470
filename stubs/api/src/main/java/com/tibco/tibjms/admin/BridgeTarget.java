/*
 * Stand-in for a bridge target of the EMS server's admin API (no registry serves it): a queue or topic
 * that the stand-in server (com.dorratra.stubs.ems.EmsStandIn) copies the messages of a bridge's source to.
 */
package com.tibco.tibjms.admin;

public class BridgeTarget {
    private final String fName;
    private final int fType;

    /** From "queue:NAME" or "topic:NAME". */
    BridgeTarget(String target) {
        fName = target.substring(target.indexOf(':') + 1);
        fType = target.startsWith("queue:") ? BridgeInfo.QUEUE : BridgeInfo.TOPIC;
    }

    public String getName() {
        return fName;
    }

    public int getType() {
        return fType;
    }

    /** The stand-in server copies every message; it has no selectors. */
    public String getSelector() {
        return null;
    }
}
