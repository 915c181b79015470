/*
 * Queue-manager tracer: it passes every constructor argument unchanged to MQBaseTracer and
 * supplies the driver string "manager". It overrides no other behaviour and keeps its own logger
 * field.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.io.PrintStream;

public class MQQueueManagerTracer extends MQBaseTracer {
    private Logger logger = Logger.getLogger(MQQueueManagerTracer.class);
    public MQQueueManagerTracer(MQProperties properties, PrintStream ps, ConfigurationInstance configurationInstance,
            int monitoringVisibilityClassification,
            MQContext pcfContext,
            MQClusterQMState mqClusterQMState)    {
        super(properties, ps, configurationInstance, monitoringVisibilityClassification, pcfContext, mqClusterQMState);
    }

    public String getDriverString()
    {
        return "manager";
    }

}
