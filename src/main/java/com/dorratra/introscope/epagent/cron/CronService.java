/*
 * Runs scheduled jobs from a heartbeat callback. addJob parses each schedule into a CronEntry and
 * keeps it. On each tick, doTick turns the timestamp into array indexes, queues every entry whose
 * fields match, then runJobQueue runs and empties the queue. Entries are checked in the order they
 * were added, so one job added under two matching schedules runs twice in that tick.
 */
package com.dorratra.introscope.epagent.cron;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class CronService 
{
	private Vector mCronJobEntries = new Vector();
	private Vector mJobsToRun = new Vector();

	private IModuleFeedbackChannel mFeedback;
	private IStringLocalizer mLocalizer;

	private static Module kModule = new Module("CronService");
	
	private static final int kFirstMinute = 0;
	private static final int kFirstHour = 0;
	private static final int kFirstDayOfMonth = 1;
	private static final int kFirstMonth = 1;
	private static final int kFirstDayOfWeek = 1;
	
	public CronService(IModuleFeedbackChannel fback, IStringLocalizer slocalizer, IntervalHeartbeat heartbeat)
	{
		mFeedback = fback;
		mLocalizer = slocalizer;
		
		ITimestampedRunnable tick = new ITimestampedRunnable() 
		{
			public void ITimestampedRunnable_execute(long timeStamp) 
			{
				doTick(timeStamp);
			}
		}; 
		
		// Only the minute handed to doTick is checked; a minute never passed in never fires its
		// entries.
		heartbeat.addBehavior(tick, "Cron Service", true, 60000, false);	
	}
	
	private Module getModule()
	{
		return kModule;
	}
	
	/**
	 * The entry is built with no job and thrown away, so only the exception matters and nothing is
	 * scheduled.
	 */
	public void validateSchedule(String schedule) throws CronEntryScheduleException
	{
		new CronEntry(mFeedback, mLocalizer, schedule, null);
	}

	public void addJob(ICronJob job, String schedule) throws CronEntryScheduleException
	{
		CronEntry entry = new CronEntry(mFeedback, mLocalizer, schedule, job);
		
		mCronJobEntries.add(entry);
	}

	/**
	 * Catching Throwable keeps one failing job from stopping the rest of the queue or escaping
	 * into the heartbeat.
	 */
	private void runJob(ICronJob job)
	{
		try
		{
			job.ICronJob_run();
		}
		catch (Throwable t)
		{
			mFeedback.debug(getModule(), "Job \"" + job.ICronJob_getName() + "\" threw exception: ", t);
		}
	}
	
	private void runJobQueue()
	{
		synchronized (mJobsToRun)
		{
			for (Iterator iter = mJobsToRun.iterator(); iter.hasNext(); )
			{
				ICronJob job = (ICronJob) iter.next();
				
				mFeedback.debug(getModule(), "Running job \"" + job.ICronJob_getName() + "\"");
				
				runJob(job);
			}

			// Clearing after the loop stops jobs from this tick running again on the next one.
			mJobsToRun.clear();
		}
	}
	
	private void doTick(long nowInMillis)
	{
		Calendar now = Calendar.getInstance();
		
		now.setTime(new Date(nowInMillis)); 
		
		int minute = now.get(Calendar.MINUTE) - kFirstMinute;
		int hour = now.get(Calendar.HOUR_OF_DAY) - kFirstHour;
		// Calendar days of month start at 1 and DAY_OF_WEEK gives Sunday as 1, so both shift to
		// CronEntry's zero-based indexes; MONTH is already zero-based.
		int dom = now.get(Calendar.DAY_OF_MONTH) - kFirstDayOfMonth;
		int month = now.get(Calendar.MONTH) + 1 - kFirstMonth;
		int dow = now.get(Calendar.DAY_OF_WEEK) - kFirstDayOfWeek;
		
		for (Iterator iter = mCronJobEntries.iterator(); iter.hasNext(); )
		{
			CronEntry entry = (CronEntry) iter.next();
			
			if (entry.getMinutes()[minute] && entry.getHours()[hour] && entry.getMonths()[month])
			{
				// When both day fields are restricted, either one matching is enough, so "0 0 1 *
				// mon" runs on the 1st and on every Monday. Otherwise one field allows all days
				// and the other alone decides.
				if (!entry.runAllDaysOfWeek()  && !entry.runAllDaysOfMonth())
				{
					if (entry.getDaysOfWeek()[dow] || entry.getDaysOfMonth()[dom])
					{
						mJobsToRun.add(entry.getJob());						
					}
				}
				else if (entry.getDaysOfWeek()[dow] && entry.getDaysOfMonth()[dom])
				{
					mJobsToRun.add(entry.getJob());
				}
			}
		}
		
		runJobQueue();
	}
}
