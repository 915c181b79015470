/*
 * Specialises the base tracer for queues. The constructor first hands the queue-name sets to the
 * superclass. Then, depending on contextIdentifier, it switches on per-window visibility flags for
 * oldest-message-age or for enqueue/dequeue metrics. It does this by comparing each metric's
 * classification in the context's trace-info map with the monitoring visibility level.
 * isMonitoringAnyStatistic sums up the enqueue and dequeue flags. The two response-loop hooks act
 * on the shared mqClusterQMState, and what they do depends on contextIdentifier.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.ibm.mq.constants.CMQC;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQTraceInfo;

import java.io.PrintStream;
import java.util.Set;

public class MQQueueTracer extends MQBaseTracer 
{
	private Logger logger = Logger.getLogger(MQQueueTracer.class);
	
	//The queue tracers context mixes both information for discovering queues and tracing queues
	public MQQueueTracer(MQProperties properties, 
						 PrintStream ps, 
						 ConfigurationInstance configurationInstance, 
						 int monitoringVisibilityClassification, 
						 MQContext pcfContext,
			 			 MQClusterQMState mqClusterQMState,
			 			 Set nonDynamicQueueNamesSet,
			 			 Set transmissionQueueNamesSet
			 			)
	{
		// The superclass gets every argument except the two name sets, which are passed in next
		// through setters. The visibility checks below run only after both calls.
		super(properties, ps, configurationInstance,monitoringVisibilityClassification, pcfContext, mqClusterQMState);
		
		super.setNonDynamicQueueNamesSet(nonDynamicQueueNamesSet);
		super.setTransmissionQueueNamesSet(transmissionQueueNamesSet);
		
		// Each window flag is reset to false and then set true only if the map holds an entry for
		// its key with classification <= monitoringVisibilityClassification. For example,
		// classification 2 at level 3 shows the metric, while 4 at level 3 hides it.
		// visible_OLDEST_MSG_AGE_ANY is never reset here, only raised, so one visible window is
		// enough to set it.
		if (contextIdentifier == 8) 
		{
			//Oldest message age metrics are visible when their classification is within the monitoring visibility
			visible_OLDEST_MSG_AGE_1_HR = false;
			MQTraceInfo traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22223));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_OLDEST_MSG_AGE_1_HR = true;
				visible_OLDEST_MSG_AGE_ANY = true;
			}

			visible_OLDEST_MSG_AGE_6_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22224));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_OLDEST_MSG_AGE_6_HR = true;
				visible_OLDEST_MSG_AGE_ANY = true;
			}

			visible_OLDEST_MSG_AGE_24_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22225));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_OLDEST_MSG_AGE_24_HR = true;
				visible_OLDEST_MSG_AGE_ANY = true;
			}
		}		
		// The MQIA_MSG_ENQ_COUNT and MQIA_MSG_DEQ_COUNT entries have no window flag of their own
		// and can only raise the matching _ANY flag. So _ANY ends up true when the total or any
		// window passes the check. A key with no map entry comes back null and counts as not
		// visible.
		if (contextIdentifier == 12) 
		{
			//Test if the user had configured enqueue metrics to be reported 
			MQTraceInfo traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(CMQC.MQIA_MSG_ENQ_COUNT));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
				visible_ENQUEUE_COUNT_ANY = true;
			
			visible_ENQUEUE_COUNT_1_MINUTE = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22230));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_ENQUEUE_COUNT_1_MINUTE = true;
				visible_ENQUEUE_COUNT_ANY = true;
			}

			visible_ENQUEUE_COUNT_1_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22231));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_ENQUEUE_COUNT_1_HR = true;
				visible_ENQUEUE_COUNT_ANY = true;
			}

			visible_ENQUEUE_COUNT_6_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22232));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_ENQUEUE_COUNT_6_HR = true;
				visible_ENQUEUE_COUNT_ANY = true;
			}

			visible_ENQUEUE_COUNT_24_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22233));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_ENQUEUE_COUNT_24_HR = true;
				visible_ENQUEUE_COUNT_ANY = true;
			}
			
			//Test if the user had configured dequeue metrics to be reported 
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(CMQC.MQIA_MSG_DEQ_COUNT));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
				visible_DEQUEUE_COUNT_ANY = true;

			visible_DEQUEUE_COUNT_1_MINUTE = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22226));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_DEQUEUE_COUNT_1_MINUTE = true;
				visible_DEQUEUE_COUNT_ANY = true;
			}

			visible_DEQUEUE_COUNT_1_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22227));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_DEQUEUE_COUNT_1_HR = true;
				visible_DEQUEUE_COUNT_ANY = true;
			}

			visible_DEQUEUE_COUNT_6_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22228));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_DEQUEUE_COUNT_6_HR = true;
				visible_DEQUEUE_COUNT_ANY = true;
			}

			visible_DEQUEUE_COUNT_24_HR = false;
			traceInfo = (MQTraceInfo)pcfContext.getTraceInfoMap().get(new Integer(22229));
			if(traceInfo != null && traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
			{
				visible_DEQUEUE_COUNT_24_HR = true;
				visible_DEQUEUE_COUNT_ANY = true;
			}
		}
	}
	/**
	 * Returns true when either the enqueue or the dequeue _ANY flag is set. The oldest-message-age
	 * flags are not consulted at all.
	 */
	boolean isMonitoringAnyStatistic()
	{
		if (visible_ENQUEUE_COUNT_ANY == false && visible_DEQUEUE_COUNT_ANY == false)
			return false;
		else
			return true;
	}

	@Override
	public String getDriverString()
	{
		// Returns the constant "queue" whatever the context.
		return "queue";
	}

	@Override
	protected void preResponseLoopProcessor()
	{
		// Only context 7 does anything before the loop. It marks the queues in the shared
		// mqClusterQMState as not up to date, and postResponseLoopProcessor depends on that
		// marking.
		if(contextIdentifier == 7)
			mqClusterQMState.setQueuesNotUpToDate();
	}

	//After we have received all the queues, process the queues
	@Override
	protected void postResponseLoopProcessor()
	{
		// For context 7 this pairs with the pre-loop marking: removeQueuesThatAreNotUpToDate runs
		// only after setQueuesNotUpToDate has been called on the same state. Context 9 only marks
		// workload clusters, and every other context does nothing here.
		if(contextIdentifier == 7)
			mqClusterQMState.removeQueuesThatAreNotUpToDate();
		else if(contextIdentifier == 9)
			mqClusterQMState.markQueuesWorkloadClusters();
	}
}
