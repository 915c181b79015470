/*
 * Unit of work the cron service runs, named for its log messages.
 */
package com.dorratra.introscope.epagent.cron;

public interface ICronJob 
{
	String ICronJob_getName();
	
	void ICronJob_run();
}
