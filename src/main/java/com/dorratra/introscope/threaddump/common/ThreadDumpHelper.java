/*
 * Captures the JVM's threads through the platform ThreadMXBean and wraps them for sending,
 * refusing any snapshot whose summed stack depth exceeds Maxsize. getThreadDump reads deadlocked
 * threads first, unless only runnable threads are wanted or deadlock reading is off. It then reads
 * either all live threads or only the RUNNABLE and BLOCKED ones, and merges both passes into one
 * map keyed by thread id. The static isDeadlockReadable flag is shared by all instances.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThreadDumpHelper 
{
	/**
	 * Upper limit on the summed stack frames of a dump; only the long constructor sets it,
	 * otherwise it stays 0.
	 */
	private volatile long Maxsize;
	private  IModuleFeedbackChannel fFeedback;
	/**
	 * Static, so once getDeadlockedThreadCount hits a SecurityException, deadlock lookup stops for
	 * every instance until setDeadlockReadable(true) is called.
	 */
	private static boolean isDeadlockReadable = true;

	public static void setDeadlockReadable(boolean x)
	{
		isDeadlockReadable = x;	
	}
	public ThreadDumpHelper(IModuleFeedbackChannel feedback){
	     this.fFeedback = feedback;
	}
	
	public ThreadDumpHelper(long noOfStackElement){
		this.Maxsize = noOfStackElement;
	}
	private String getThreadState(Thread.State threadState)
	{
		String state = "UNKNOWN";
		switch(threadState)
		{
			case BLOCKED:
				state = WilyThreadInfo.kBlockedState;
				break;
			case NEW:
				state = WilyThreadInfo.kNewState;
				break;
			case RUNNABLE:
				state = WilyThreadInfo.kRunnableState;
				break;
			case TERMINATED:
				state = WilyThreadInfo.kTerminatedState;
				break;
			case TIMED_WAITING:
				state = WilyThreadInfo.kTimedWaitingState;
				break;
			case WAITING:
				state = WilyThreadInfo.kWaitingState;
				break;
		}
		return state;
	}		
	
	/**
	 * Adds one WilyThreadInfo per id to map unless that id is already present, and returns the
	 * summed stack lengths of the threads read; ids of threads that ended in the meantime come
	 * back null and are skipped.
	 */
	private long getThreadInfo(Map<Long, WilyThreadInfo> map, long []ids, boolean isDeadlocked, ThreadMXBean TMXBean)
	{
		long currentThreadId = Thread.currentThread().getId();
		long totalStacksize = 0;
		
		if(ids.length == 0)
			return 0;

		WilyThreadInfo[] result = new WilyThreadInfo[ids.length];
		// Integer.MAX_VALUE as depth asks for the whole stack; realInfo lines up index for index
		// with ids.
		ThreadInfo[] realInfo = TMXBean.getThreadInfo(ids, Integer.MAX_VALUE);
		for (int i = 0; i < realInfo.length; ++i) {
			if(realInfo[i] != null){
				String state = getThreadState(realInfo[i].getThreadState());
				result[i] = new WilyThreadInfo(
						realInfo[i].getThreadId(), realInfo[i].getThreadName(), 
						realInfo[i].getBlockedTime(), realInfo[i].getBlockedCount(), 
						realInfo[i].getWaitedTime(), realInfo[i].getWaitedCount(),
						realInfo[i].getLockName(), realInfo[i].getLockOwnerName(), 
						realInfo[i].getLockOwnerId(), 
						realInfo[i].isInNative(), realInfo[i].isSuspended(), 
						state,realInfo[i].getStackTrace(), isDeadlocked);
				totalStacksize = result[i].getStackLen() + totalStacksize;

				// The first entry for an id wins, so running the deadlock pass first keeps those
				// threads marked as deadlocked.
				if (!map.containsKey (ids [i]) ) {
					map.put(ids[i], result[i]); }
			}
		}
		return totalStacksize ;
	}
	
	public WrapperWilyThreaddump getThreadDump(String creationNote, boolean runnableOnly,String agentName) throws TDAgentException
	{
		WrapperWilyThreaddump cached = null;
		long totalStackSize = 0;
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Contention monitoring is switched on when supported, so that blocked and waited times
		// are measured rather than reported as -1.
		if (bean.isThreadContentionMonitoringSupported()) {
			if (!bean.isThreadContentionMonitoringEnabled()) {
				bean.setThreadContentionMonitoringEnabled(true); } }
		Map<Long,WilyThreadInfo> threadMap = new HashMap<Long, WilyThreadInfo>();
		if (!runnableOnly)
		{
			long[] deadlockedThreads = null;
			
			if(isDeadlockReadable)
			{
				deadlockedThreads = bean.findMonitorDeadlockedThreads();
				// findMonitorDeadlockedThreads returns null when nothing is deadlocked; the empty
				// array makes getThreadInfo add 0.
				if (deadlockedThreads == null) {
					deadlockedThreads = new long[0] ; }
				totalStackSize += getThreadInfo(threadMap, deadlockedThreads, true, bean);
			}
		}
		long[] liveThreads = bean.getAllThreadIds();
		if (runnableOnly) {
			liveThreads = filterForRunnables(liveThreads); }
		totalStackSize += getThreadInfo(threadMap, liveThreads, false, bean) ;
		// Example: with Maxsize 500, a total of 500 frames is sent, while 501 raises
		// SizeoFTDExceedMax carrying both numbers.
		if(shouldsend(totalStackSize)) {
			WilyThreadInfo[] threads = threadMap.values().toArray(
					new WilyThreadInfo[threadMap.size()]);
			cached = new WrapperWilyThreaddump(false, agentName, creationNote, new WilyThreadDump(threads)); 
			return cached; }
		else {
			throw new TDAgentException(ThreadDumpError.Status.SizeoFTDExceedMax, 
					new Object[] 
					{ new Long(totalStackSize), new Long(Maxsize) } ); }
	}
	
	private boolean shouldsend(long stacksize)
	{
		if(stacksize > Maxsize)
			return false;
		return true;
	}
	
	/**
	 * Keeps the ids whose threads are RUNNABLE or BLOCKED; the info is read without stack traces
	 * because only states are needed, and realInfo[i] matches liveThreads[i].
	 */
	private long[] filterForRunnables(long[] liveThreads)
	{
		ArrayList<Long> result = new ArrayList<Long>(liveThreads.length);
		ThreadInfo[] realInfo = ManagementFactory.getThreadMXBean().getThreadInfo(liveThreads);
		for (int i = 0; i < realInfo.length; ++i) {
			if (realInfo[i] != null && 
					(realInfo[i].getThreadState() == Thread.State.RUNNABLE ||
					 realInfo[i].getThreadState() == Thread.State.BLOCKED)) {
				result.add(liveThreads[i]); } }
		long[] longResult = new long[result.size()];
		for (int i = 0; i < longResult.length; ++i) {
			longResult[i] = result.get(i); }
		return longResult;
	}
	

	/**
	 * Counts the number of deadlocked threads.  This doesn't create a complete thread dump.
	 * 
	 * @return the number of deadlocked threads
	 */
	public int getDeadlockedThreadCount() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		long[] deadlockedThreads = null;
		if (isDeadlockReadable) {
			try {
				deadlockedThreads = bean.findMonitorDeadlockedThreads();
			} catch (SecurityException e) {
				fFeedback.warn("Deadlocks Metric will not be reported as ManagementPermission is not set to Monitor");
				isDeadlockReadable = false; } }
		if (deadlockedThreads == null) {
			return 0; }
		
		return deadlockedThreads.length; 
	}

}
