/*
 * Channel initiator tracer whose only override is its driver string. All inquiry and reporting
 * behaviour therefore comes from MQBaseTracer, and the constructor forwards its arguments
 * unchanged.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.io.PrintStream;

public class MQManagerChannelInitiatorTracer extends MQBaseTracer
{
	private Logger logger = Logger.getLogger(MQManagerChannelInitiatorTracer.class);
	public MQManagerChannelInitiatorTracer(MQProperties  properties, PrintStream ps, 
										   ConfigurationInstance configurationInstance,  
										   int monitoringVisibilityClassification, MQContext pcfContext,
										   MQClusterQMState mqClusterQMState ) { 
		super(properties,ps, configurationInstance,  
			  monitoringVisibilityClassification, 	pcfContext, mqClusterQMState);   
	}
	  @Override
	public String getDriverString() {
	  	// Changing this string changes the driver name this tracer reports to MQBaseTracer.
	  	return "channelinitiator"; 
	}	
}
