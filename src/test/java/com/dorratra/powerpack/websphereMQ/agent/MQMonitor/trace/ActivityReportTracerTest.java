package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The activity reports of a message, put in order before they become a transaction trace.
 */
public class ActivityReportTracerTest {

    private static ActivityTransactionTraceVO report(String operation, long putTime) {
        ActivityTransactionTraceVO report = new ActivityTransactionTraceVO();
        report.setOperationName(operation);
        report.setPutTime(putTime);
        return report;
    }

    /** Of a PUT and a GET with the same put time, the PUT comes first. */
    @Test
    public void putComesBeforeGetOfTheSameTime() throws Exception {
        ActivityTransactionTraceVO get = report("GET", 1000);
        ActivityTransactionTraceVO put = report("PUT", 1000);
        List<ActivityTransactionTraceVO> reports = new ArrayList<ActivityTransactionTraceVO>();
        reports.add(get);
        reports.add(put);

        ActivityReportTracer.getInstance().sortActivityTracesByTimeStamp(reports, false);

        assertEquals(put, reports.get(0));
        assertEquals(get, reports.get(1));
    }
}
