package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.io.PrintStream;

/**
 * Tracer for the "namelist" driver; it marks and then purges namelist state around each response
 * loop.
 */
public class MQNameListTracer extends MQBaseTracer {
    private Logger logger = Logger.getLogger(MQNameListTracer.class);
    public MQNameListTracer(MQProperties properties, PrintStream ps, ConfigurationInstance configurationInstance,
            int monitoringVisibilityClassification,
            MQContext pcfContext,
            MQClusterQMState mqClusterQMState)
    {
        super(properties, ps, configurationInstance, monitoringVisibilityClassification, pcfContext, mqClusterQMState);
    }

    public String getDriverString()
    {
        return "namelist";
    }

	//Mark all namelists as not up to date at the start of this inquiry,
	//so stale namelist metrics can be purged afterwards.
	protected void preResponseLoopProcessor() {
		// Must run before the loop so any namelist not refreshed in this pass stays marked.
		mqClusterQMState.setNamelistNotUpToDate();
	}
	
	//The response loop is complete, so remove the namelists that were not
	//refreshed during this inquiry.
	protected void postResponseLoopProcessor() {
		// Depends on preResponseLoopProcessor having cleared the up-to-date flags first.
		mqClusterQMState.removeNamelistsThatAreNotUpToDate();
	}
    
}
