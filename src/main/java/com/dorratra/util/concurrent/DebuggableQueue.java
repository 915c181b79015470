/*
 * Provides a base for queues that report their size changes and dropped commands through a
 * feedback channel. Subclasses call logGrowth, logShrink and logDroppedCommand as the queue
 * changes. Each of these reports only when its value is a multiple of a configured interval. Each
 * reporting kind stays off until IExecutionQueue_setQueueDebuggingFeature switches it on with a
 * message and an interval. Growth and shrink each remember the last size they reported, so the
 * same size is not logged twice in a row.
 */
package com.dorratra.util.concurrent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class DebuggableQueue {
	
	protected String fQueueName;
	public synchronized void setName(String name) {
		fQueueName = name;
	}
	
	private IModuleFeedbackChannel fFeedback;

	private static final int kDefaultLogGrowthInterval = 250;
	private static final int kDefaultLogShrinkInterval = 250;
	private static final int kDefaultLogDropInterval = 250;
	
	private boolean fLogGrowthEnabled;
	private String fLogGrowthMessage;
	private int fLogGrowthInterval;
	private int fLogGrowthLastReportedSize;
	private boolean fLogShrinkEnabled;
	private String fLogShrinkMessage;
	private int fLogShrinkInterval;
	private int fLogShrinkLastReportedSize;	
	private boolean fLogDropsEnabled;
	private String fLogDropsMessage;
	private int fLogDropsInterval;
	private int fDropCount;
	
	protected DebuggableQueue(String queueName, IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
		fQueueName = queueName;
		fLogDropsEnabled = false;
		fLogDropsInterval = kDefaultLogDropInterval;
		fDropCount = 0;
		
		fLogGrowthEnabled = false;
		fLogGrowthLastReportedSize = -1;
		fLogGrowthInterval = 0;
		fLogShrinkEnabled = false;
		fLogShrinkInterval = 0;
		fLogShrinkLastReportedSize = -1;
	}
	
	/**
	 * Feature names that are not recognised are ignored. The parameter must be an Integer; a null
	 * or other type makes the setter's cast throw.
	 */
	public void IExecutionQueue_setQueueDebuggingFeature(String whichFeature, String logMessage, Object parameter) {
		if (whichFeature.equals("com.dorratra.util.concurrent.IExecutionQueue.log.drops")) {
			setLogDrops(logMessage, parameter);
		} else if (whichFeature.equals("com.dorratra.util.concurrent.IExecutionQueue.log.growth")) {
			setLogGrowth(logMessage, parameter);
		} else if (whichFeature.equals("com.dorratra.util.concurrent.IExecutionQueue.log.shrink")) {
			setLogShrink(logMessage, parameter);
		}
	}
	
	/**
	 * Turns growth logging on. A null message falls back to a default label, and an interval of 0
	 * falls back to 250. The chosen setting is announced through the feedback channel.
	 */
	private synchronized void setLogGrowth(String message, Object parameter) {
		int growthInterval = ((Integer)parameter).intValue();
		
		fLogGrowthEnabled = true;
		
		if (message == null) {
			fLogGrowthMessage = "growth interval: ";
		} else {
			fLogGrowthMessage = message;
		}
		if(growthInterval == 0) {
			fLogGrowthInterval = kDefaultLogGrowthInterval; 
		} else {
			fLogGrowthInterval = growthInterval;
		}
		fFeedback.info(fQueueName + " configured \"" + fLogGrowthMessage + "\" to " + fLogGrowthInterval);
	}
	/**
	 * Follows the same defaults and announcement as setLogGrowth, but for shrink reports.
	 */
	private synchronized void setLogShrink(String message, Object parameter) {
		int shrinkInterval = ((Integer)parameter).intValue();
		
		fLogShrinkEnabled = true;
		
		if (message == null) {
			fLogShrinkMessage = "shrink interval: ";
		} else {
			fLogShrinkMessage = message;
		}
		if(shrinkInterval == 0) {
			fLogShrinkInterval = kDefaultLogShrinkInterval;
		} else {
			fLogShrinkInterval = shrinkInterval;
		}
		fFeedback.info(fQueueName + " configured \"" + fLogShrinkMessage + "\" to " + fLogShrinkInterval);
	}

	
	/**
	 * Follows the same pattern, but the interval here counts total drops rather than a queue size.
	 */
	private synchronized void setLogDrops(String message, Object parameter) {
		int dropInterval = ((Integer)parameter).intValue();
		
		fLogDropsEnabled = true;
		
		if (message == null) {
			fLogDropsMessage = "drop total: ";
		} else {
			fLogDropsMessage = message;
		}
		if(dropInterval == 0) {
			fLogDropsInterval = kDefaultLogDropInterval;
		} else {
			fLogDropsInterval = dropInterval;
		}
		
		fFeedback.info(fQueueName + " configured \"" + fLogDropsMessage + "\" to " + fLogDropsInterval);
	}

	
	/**
	 * The enabled check must come first: the interval stays 0 until it is configured, and the
	 * modulo would otherwise throw. With an interval of 250, sizes 250 and 500 are reported, but a
	 * size equal to the last one reported is skipped.
	 */
	protected void logGrowth(int queueSize) {
		if((fLogGrowthEnabled)
				&&(((queueSize % fLogGrowthInterval) == 0)) && (queueSize!=fLogGrowthLastReportedSize)) {
			fLogGrowthLastReportedSize = queueSize;
			fFeedback.info(fQueueName + " " + fLogGrowthMessage + " " + queueSize);
		}
	}
	protected void logShrink(int queueSize) {
		if(fLogShrinkEnabled) {
			int currentSize = queueSize;
			if(((currentSize % fLogShrinkInterval) == 0) && (currentSize != fLogShrinkLastReportedSize)) {
				fLogShrinkLastReportedSize = currentSize;
				fFeedback.info(fQueueName + " " + fLogShrinkMessage + " " + currentSize);
			}
			// Resetting the growth marker lets a threshold be reported again in a new fill cycle.
			// For example, after 250 is reported, the queue drains to 0 and then refills to 250,
			// and 250 is reported again.
			if((currentSize) == 0) {
				fLogGrowthLastReportedSize = 0;
			}
		}
	}
	
	/**
	 * Drops are counted even while logging is off, so totals reported after enabling include
	 * earlier drops. With an interval of 250, the 250th and 500th drops are reported.
	 */
	protected final void logDroppedCommand(Runnable command) {
		fDropCount += 1;
		if(fLogDropsEnabled) {
			if((fDropCount % fLogDropsInterval) == 0) {
				fFeedback.info(fQueueName + " " + fLogDropsMessage + " " + fDropCount);
			}
		}
	}
}
