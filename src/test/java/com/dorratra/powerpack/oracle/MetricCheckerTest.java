/*
 * Runs MetricChecker against two databases in one configuration: down, at a port nothing listens
 * on, and rows, served by an in-memory JDBC driver built from dynamic proxies. The driver,
 * connection, statement and result set are proxies that answer only the calls named in their
 * handlers, and every query returns the two rows of kRows. The agent is put into retrieving mode
 * so the test can read back Availability for each database and one Size metric per row, after
 * waiting for each metric's recorder to be marked.
 */
package com.dorratra.powerpack.oracle;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.powerpack.oracle.datarecorder.MarkableDataRecorder;
import com.dorratra.powerpack.oracle.util.GlobalProperties;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class MetricCheckerTest {

    /** The rows that the database "rows" answers to any query: the value, then the column NAME. */
    private static final Object[][] kRows = { { 5.0, "/u01/oradata/users01.dbf" }, { 7.0, "C:\\oradata\\system01.dbf" } };

    @Test
    public void recordsAvailabilityAndOneMetricPerRow() throws Exception {
        // The profile property must be set before AgentShim.getAgent creates the agent.
        System.setProperty("com.dorratra.introscope.agentProfile", new File(getClass().getResource("/oracle/test.profile").toURI()).getPath());
        ACommonAgent agent = (ACommonAgent) AgentShim.getAgent();
        // Lets debug_retrieveCurrentValues read back what the checker records.
        agent.debug_setRetrievingValues(true);
        // DriverManager consults this driver for each URL; it accepts only those of the rows
        // database.
        DriverManager.registerDriver(rowsDriver());
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        // Binding port 0 and closing again yields a local port nothing listens on, so the down
        // database cannot be reached.
        socket.close();
        // Entries are host/port/database, separated by semicolons.
        GlobalProperties.getInstance().setProperty("hostname-port-db", "127.0.0.1/" + closedPort + "/down;127.0.0.1/" + closedPort + "/rows");
        GlobalProperties.getInstance().setProperty("queryFrequency", "600000");

        // Constructing the checker is all it takes for its thread to begin recording; the instance
        // itself is not kept.
        new MetricChecker();

        assertEquals(0, value(agent, "127.0.0.1|down:Availability"));
        assertEquals(1, value(agent, "127.0.0.1|rows:Availability"));
        // Each row's metric is named by the file name after the last slash or backslash:
        // users01.dbf from the Unix path, system01.dbf from the Windows one.
        assertEquals(5, value(agent, "127.0.0.1|rows|Files|users01.dbf:Size"));
        assertEquals(7, value(agent, "127.0.0.1|rows|Files|system01.dbf:Size"));
    }

    /** Waits until the monitor's thread has recorded the metric, then reads its value from the agent. */
    private static long value(ACommonAgent agent, String metric) throws Exception {
        // At most 300 waits of 100 ms, about 30 seconds, until the metric's recorder is a marked
        // MarkableDataRecorder; on timeout it reads anyway and the assertion decides.
        for (int i = 0; i < 300 && !(MetricsDataRecorderMap.getInstance().get(metric) instanceof MarkableDataRecorder
            && ((MarkableDataRecorder) MetricsDataRecorderMap.getInstance().get(metric)).isMarked()); i++) {
            Thread.sleep(100);
        }
        // Takes the metric's first current value as a long.
        return ((ANumericalTimeslicedValue) agent.debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric(metric))[0]).getValueAsLong();
    }

    /** A driver for the database "rows" at any host and port, whose every query gives kRows. */
    private static Driver rowsDriver() {
        // A holder so the connection handler, built first, can return the statement created after
        // it.
        final Object[] statement = new Object[1];
        final Object connection = proxy(Connection.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // isClosed reports the connection as open; every other call except
                // prepareStatement returns null.
                return method.getName().equals("prepareStatement") ? statement[0] : method.getName().equals("isClosed") ? Boolean.FALSE : null;
            }
        });
        statement[0] = proxy(PreparedStatement.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("executeQuery") ? resultSet() : null;
            }
        });
        return (Driver) proxy(Driver.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                boolean ours = args != null && args[0] instanceof String && ((String) args[0]).matches("jdbc:oracle:thin:@127\\.0\\.0\\.1:\\d+:rows");
                // Returning null from connect for other URLs lets DriverManager move on;
                // acceptsURL gives the same answer as the match.
                return method.getName().equals("connect") ? (ours ? connection : null) : method.getName().equals("acceptsURL") ? Boolean.valueOf(ours) : null;
            }
        });
    }

    private static ResultSet resultSet() {
        // The cursor starts before the first row; each query gets a fresh one, so every query sees
        // both rows again.
        final int[] row = { -1 };
        return (ResultSet) proxy(ResultSet.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("next")) {
                    // Moves the cursor; after the second row next answers false.
                    return Boolean.valueOf(++row[0] < kRows.length);
                }
                if (method.getName().equals("getDouble")) {
                    // The column argument is ignored: the value always comes from the row's first
                    // entry, 5.0 and then 7.0.
                    return kRows[row[0]][0];
                }
                // Only the column NAME gives the path; any other string column is null.
                return method.getName().equals("getString") && "NAME".equals(args[0]) ? kRows[row[0]][1] : null;
            }
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        // Each proxy implements the single given interface and is defined in the test class's
        // loader.
        return Proxy.newProxyInstance(MetricCheckerTest.class.getClassLoader(), new Class[] { type }, handler);
    }
}
