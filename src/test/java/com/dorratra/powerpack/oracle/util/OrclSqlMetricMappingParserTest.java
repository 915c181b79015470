/*
 * Parses a mapping file with one entry per recorder type plus one of an unknown type, for database
 * orcl on host dbhost. It checks which recorder class each reporter sets up, the metric names
 * built under dbhost|orcl, one SQL statement, and that the unknown type passes parsing but fails
 * once its recorder is set up.
 */
package com.dorratra.powerpack.oracle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.powerpack.oracle.MetricReporter;
import com.dorratra.powerpack.oracle.MetricReporterList;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntAverageDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntCounterDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntRateDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleLongAverageDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleLongCounterDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OraclePerIntervalCounterDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleStringEventDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleTimestampDataRecorder;

import java.io.File;

import org.junit.Test;

public class OrclSqlMetricMappingParserTest {

    @Test
    public void eachTypeGetsItsRecorderUnderTheDatabaseAndAnUnknownTypeIsRejected() throws Throwable {
        // The agent profile is set before parsing, the same way the other agent tests do.
        System.setProperty("com.dorratra.introscope.agentProfile", new File(getClass().getResource("/oracle/test.profile").toURI()).getPath());
        DBConnectionData db = new DBConnectionData();
        db.setHostname("dbhost");
        db.setDb("orcl");
        // Each parsed entry becomes one reporter whose metric is qualified by the host and
        // database of db.
        MetricReporterList reporters = OrclSqlMetricMappingParser.setUpQualifiedReporterMetrics("oracle/all-types.conf", db);

        // Listed in the order of the entries in the file, since reporter i is checked against type
        // i.
        Class<?>[] types = { OraclePerIntervalCounterDataRecorder.class, OracleIntCounterDataRecorder.class, OracleIntAverageDataRecorder.class,
            OracleIntRateDataRecorder.class, OracleLongCounterDataRecorder.class, OracleLongAverageDataRecorder.class,
            OracleStringEventDataRecorder.class, OracleTimestampDataRecorder.class };
        // Eight types plus the unknown one make 9 reporters, so parsing itself accepts the bad
        // type.
        assertEquals(types.length + 1, reporters.size());
        for (int i = 0; i < types.length; i++) {
            MetricReporter reporter = reporters.get(i);
            // Setting up the recorder must succeed before its class can be checked.
            assertTrue(reporter.setUpDataRecorder());
            assertSame(types[i], reporter.getDataRecorder().getClass());
        }
        assertEquals("dbhost|orcl:Calls", reporters.get(0).getMetricString());
        assertEquals("dbhost|orcl|Sessions:Count", reporters.get(1).getMetricString());
        assertEquals("SELECT COUNT(*) FROM V$SESSION", reporters.get(1).getSqlStmt());
        try {
            // The unknown type surfaces only here, as a MapParsingException whose message ends
            // with the type's name.
            reporters.get(types.length).setUpDataRecorder();
            fail();
        } catch (MapParsingException e) {
            assertTrue(e.getMessage().endsWith("Bogus"));
        }
    }
}
