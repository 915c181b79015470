/*
 * Timer for Statement update execution. It supplies the update-specific labels for its rate and
 * average metrics. Naming instances by JDBC driver, and rejecting the count label, come from
 * AStatementMethodTimer.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Statement method timer for tracing SQL updates.
 */
//=================================================================================================
public final class StatementExecuteUpdateMethodTimer extends AStatementMethodTimer {
//=================================================================================================
	
	public StatementExecuteUpdateMethodTimer(IAgent agent,
						 					 AttributeListing parameters,
						 					 ProbeIdentification probeIdentification,
											 Object sampleTracedObject)
 {
		// Only passes the probe setup to the base, which creates the driver name formatter. This
		// timer keeps no state of its own.
		super(agent, parameters, probeIdentification, sampleTracedObject);
			
	} // end of StatementExecuteUpdateMethodTimer(IAgent,AttributeListing,ProbeIdentification,Object)

	//=============================================================================================================
	protected String getRateString()
	//=============================================================================================================
	{
		// Label for the per-second rate metric recorded for each traced update call.
		return "Updates Per Second";
	} // end of getRateString()

	
	//=============================================================================================================
	protected String getAverageString()
	//=============================================================================================================
	{
		// Label for the average duration metric, given in milliseconds, for traced update calls.
		return "Average Update Time (ms)";
	} // end of getAverageString()

} // end of StatementExecuteUpdateMethodTimer
