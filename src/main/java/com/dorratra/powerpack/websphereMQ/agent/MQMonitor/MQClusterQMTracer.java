/*
 * Cluster queue manager tracer that reports under the driver string "cluster" and shares an
 * MQClusterQMState with other tracers. Before a response loop it marks every cluster entry in that
 * state as not up to date. After the loop it removes the entries still marked, so only those
 * refreshed during the loop remain.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.io.PrintStream;

public class MQClusterQMTracer extends MQBaseTracer
{

	private Logger logger = Logger.getLogger(MQClusterQMTracer.class);
 


	boolean isInquiryParameterResolved=false;

	/**
	 * Must stay above pcfParameters because field initializers run in textual order; placed after
	 * it, the MQCFIL would receive null.
	 */
	private int[] attrs = {CMQCFC.MQIACF_ALL};

	/**
	 * The wildcard "*" selects every cluster queue manager name, and MQIACF_ALL requests all of
	 * their attributes.
	 */
	PCFParameter[] pcfParameters = {
			new MQCFST(CMQC.MQCA_CLUSTER_Q_MGR_NAME, "*"),
			new MQCFIL(CMQCFC.MQIACF_CLUSTER_Q_MGR_ATTRS, attrs)};

		
	public MQClusterQMTracer(MQProperties properties, PrintStream ps, 
							 ConfigurationInstance configurationInstance,   
							 int monitoringVisibilityClassification, MQContext pcfContext,
							 MQClusterQMState mqClusterQMState	) 
	{   
		
		super(properties,ps, configurationInstance,  
			  monitoringVisibilityClassification,   pcfContext, mqClusterQMState);   
	}
	

    @Override
	public String getDriverString() {
    	return "cluster";
    }
    
    @Override
    protected void preResponseLoopProcessor(){ 
    	mqClusterQMState.setClusterNotUpToDate(); 
    }
  
    /*  Removes the clusters that were not confirmed during the response.
     */
    @Override
    protected void postResponseLoopProcessor(){
    	mqClusterQMState.removeClustersThatAreNotUpToDate();
    }
	
}
