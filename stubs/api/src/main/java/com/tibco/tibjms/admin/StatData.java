/*
 * Stand-in for the statistics of the EMS server's admin API (no registry serves it): the byte and
 * message rates per second that the stand-in server (com.dorratra.stubs.ems.EmsStandIn) measured.
 */
package com.tibco.tibjms.admin;

public class StatData {
    private final long fByteRate;
    private final long fMessageRate;

    StatData(long byteRate, long messageRate) {
        fByteRate = byteRate;
        fMessageRate = messageRate;
    }

    public long getByteRate() {
        return fByteRate;
    }

    public long getMessageRate() {
        return fMessageRate;
    }
}
