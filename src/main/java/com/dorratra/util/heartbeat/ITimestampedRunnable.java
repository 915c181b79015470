package com.dorratra.util.heartbeat;

/**
 * A behavior run by an IntervalHeartbeat, given the time of the beat.
 */
public interface ITimestampedRunnable
{
	/**
	 * Use nowInMillis rather than reading the clock, so a beat's behaviors agree on its time.
	 */
	public void ITimestampedRunnable_execute( long nowInMillis );
}
