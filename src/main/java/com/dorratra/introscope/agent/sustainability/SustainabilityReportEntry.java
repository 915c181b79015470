/*
 * One row of a sustainability report: the probe, its total and in-tracer time for the report
 * interval, and the overhead percentage rounded down.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

public class SustainabilityReportEntry implements Comparable{
    private ProbeInformation info;
    private long total;
    private long inTracers;
    private Integer percentage;

    /**
     * The result is negated so Collections.sort orders entries by descending percentage, for
     * example 40 before 7; both entries must already have a non-null percentage.
     */
    public int compareTo( Object o ) {
        return -1 * getPercentage().compareTo( ((SustainabilityReportEntry)o).getPercentage() );
    }

    public void setInfo( ProbeInformation info ) {
        this.info = info;
    }

    public ProbeInformation getInfo() {
        return info;
    }

    public void setTotal( long total ) {
        this.total = total;
    }

    public long getTotal() {
        return total;
    }

    public void setInTracers( long inTracers ) {
        this.inTracers = inTracers;
    }

    public long getInTracers() {
        return inTracers;
    }

    public void setPercentage( Integer percentage ) {
        this.percentage = percentage;
    }

    public Integer getPercentage() {
        return percentage;
    }
}
