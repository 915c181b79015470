/*
 * Carries the localized message explaining why a schedule string could not be parsed.
 */
package com.dorratra.introscope.epagent.cron;

public class CronEntryScheduleException extends Exception 
{
	private static final long serialVersionUID = -8609949920728537689L;

	public CronEntryScheduleException(String message)
	{
		super(message);
	}
}
