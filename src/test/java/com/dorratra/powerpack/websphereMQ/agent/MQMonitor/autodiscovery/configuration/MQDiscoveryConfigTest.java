package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration;

import static org.junit.Assert.assertFalse;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.MQQueueManagerVO;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The discovery configuration of a queue manager that cannot be reached.
 */
public class MQDiscoveryConfigTest {

    /** Through the command queue: the connection is refused, so nothing is created. */
    @Test
    public void configBySAAQFailsWhenTheQueueManagerCannotBeReached() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        MQQueueManagerVO qm = new MQQueueManagerVO("localhost", port, "SYSTEM.DEF.SVRCONN", "QM1");

        assertFalse(MQDiscoveryConfig.getInstance().createMQConfigObjectsBySAAQ("QM2", "QM2.XMITQ", "", qm));
    }
}
