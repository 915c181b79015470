/*
 * Publishes agent supportability metrics when the supportability switch is on: a constant
 * build-and-release string, plus, if the metric-count property is also true, a metric-count
 * counter. startService stores the agent and registers this object on the common heartbeat, where
 * each tick copies the metric recording administrator's count into the counter. A second behavior
 * writes the same count to the feedback log once an hour.
 */
package com.dorratra.introscope.agent.ext.agentstats;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.ext.dumpproperties.KProperties;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;

public class AgentStats implements IAgentService, ITimestampedRunnable {
	
	/**
	 * Prefix for every metric name built here and the name both heartbeat behaviors are registered
	 * under, e.g. "Agent Stats:Metric Count".
	 */
	public static final String AgentStats = "Agent Stats" ;
	
	private IAgent agent;
	/**
	 * Read only when supportability is enabled, and the property itself defaults to false, so
	 * counting stays off unless it is set explicitly.
	 */
	private boolean turnOnMetricCount = false;
	
	private IIntegerFluctuatingCounterDataAccumulator metricCount;

	public int IAgentService_getServiceVersion() {
		return ServiceAdministrator.kCurrentAgentServiceVersion;
	}

	public void IAgentService_startService(IAgent agent, Map unused)
			throws Exception {
		this.agent  = agent;
		if(KProperties.propertyIsTrue(KProperties.kIntroscopeSupportabilityProperty ,
				agent.IAgent_getIndexedProperties())){
			turnOnMetricCount = 
				agent.IAgent_getIndexedProperties().safeGetBooleanProperty(KProperties.kAgentMetricCountProperty, 
								false, 
								agent.IAgent_getModuleFeedback(), 
								agent.IAgent_getStringLocalizer());
			if(turnOnMetricCount){
				metricCount = 
					agent.IAgent_getDataAccumulatorFactory().
									safeGetIntegerFluctuatingCounterDataAccumulator(AgentStats + ":Metric Count");
				// Ticks every 15*1000L = 15,000 ms; the logging behavior below uses 60*60L*1000L =
				// 3,600,000 ms.
				agent.IAgent_getCommonHeartbeat().addBehavior(this, AgentStats, true, 15*1000L, true);
				//hard coding to an hour for now.
				agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
					
					public void ITimestampedRunnable_execute(long now) {
						try {
							// Logs through the agent returned by AgentShim rather than the stored
							// field; if no agent is available, the exception is passed to
							// AgentShim.handleError.
							AgentShim.getAgent().IAgent_getModuleFeedback().info("Number of current, live metrics=" + getCurrentNumberOfMetrics());
						} catch (AgentNotAvailableException e) {
							AgentShim.handleError("Agent doesn't exist", e);
						}						
					}
				}, AgentStats, true, 60*60L*1000L,false);
			}else{
				this.agent.IAgent_getModuleFeedback().info("The supportability metric -> Metric Count will not be reported"
						+ " since " + KProperties.kAgentMetricCountProperty +
						" is set to false");
			}
			String releaseAndBuild = new IntroscopeVersion(
					agent.IAgent_getStringLocalizer()).
						IVersion_getReleaseAndBuildString(
					agent.IAgent_getStringLocalizer());
			agent.IAgent_getDataAccumulatorFactory()
				.safeGetStringConstantDataAccumulator(AgentStats+":" + "Build and Release", releaseAndBuild);
		}
		
	}

	
	
	public void ITimestampedRunnable_execute(long now) {
		int currentNumberOfMetrics = getCurrentNumberOfMetrics();
		// metricCount is non-null here because this object is only scheduled in the same branch
		// that creates the counter.
		metricCount.IIntegerCounterDataAccumulator_setValue(currentNumberOfMetrics);
	}
	int getCurrentNumberOfMetrics() {
		return agent.IAgent_getMetricRecordingAdministrator().getMetricCount();
	}	
}
