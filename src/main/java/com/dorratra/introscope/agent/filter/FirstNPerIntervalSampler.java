/*
 * Passes each sampling check and setting straight through to static methods of SamplingHelper and
 * adds no logic of its own.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.transactiontrace.SamplingHelper;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public class FirstNPerIntervalSampler 
{
	
	private static long fSamplingIntervalInSeconds;
	private static int fSamplesPerInterval;
	private static IntervalHeartbeat fHeartbeat;
	private static IRegisteredBehavior fSamplingBehaviorNode;
	
	
	public static boolean isSamplingEnabled()
	{
		return SamplingHelper.isSamplingEnabled();
	}
	
	/**
	 * The duration is in seconds and is handed on unchanged.
	 */
	public static void updateSamplingDuration(long samplingDurationInSecs)
	{
		SamplingHelper.updateSamplingDuration(samplingDurationInSecs);
		
	}
	
	public static void updateSamplesPerInterval(int samplesPerInterval)
	{
		SamplingHelper.updateSamplesPerInterval(samplesPerInterval);		
	}
	
	/**
	 * True while SamplingHelper reports that its sampling countdown has not yet expired.
	 */
	public static boolean shouldSample()
	{		
		return SamplingHelper.samplingCountdownNotExpired();
	}
}
