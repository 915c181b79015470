/*
 * Tracer that overrides only its driver string, returning "pagesets". Everything else comes from
 * MQBaseTracer, to which the constructor passes every argument unchanged.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.io.PrintStream;

public class MQManagerUsageTracer extends MQBaseTracer
{
	private Logger logger = Logger.getLogger(MQManagerUsageTracer.class);
	public MQManagerUsageTracer(MQProperties  properties, PrintStream ps,
								ConfigurationInstance configurationInstance,
								int monitoringVisibilityClassification, MQContext pcfContext,
								MQClusterQMState mqClusterQMState ) {
		super(properties,ps, configurationInstance,  
				  monitoringVisibilityClassification, 	pcfContext,  mqClusterQMState);  
	}
	
	 @Override
		public String getDriverString() {
		    	// Changing this string changes the driver name this tracer reports to
		    	// MQBaseTracer.
		    	return "pagesets";
		    }


}
