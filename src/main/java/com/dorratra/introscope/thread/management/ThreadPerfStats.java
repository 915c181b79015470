/*
 * Immutable per-interval statistics for one thread, or for a group of threads that share a name.
 * ThreadTracking.getThreadCPUTimes builds each one through create, from the stored previous sample
 * and the current ThreadInfo and times. Every value is therefore a difference over the interval,
 * not a running total. harvestThreadMetrics then folds stats whose normalized names match with
 * aggregate, and turns each field into a metric.
 */
package com.dorratra.introscope.thread.management;

import java.lang.management.ThreadInfo;

public class ThreadPerfStats {

	private final String fThreadName;	//Thread name leave as is.
	private final long fCPUTimeMS;		//CPU time, not available on some VMs
	private final long fUserTimeMS;		//User time, not available on some VMs
	private final long fBlockedTimeMS;	//Time blocked
	private final long fBlockedCount;	//Number of times blocked
	private final long fWaitedTime;		//Time waiting
	private final long fWaitedCount;	//Number of times waiting
	
	public ThreadPerfStats(String name, long cpuTime, long userTime, long blockedTime, long blockedCount, long waitedTime, long waitedCount) {
		fThreadName =name;
		fCPUTimeMS = cpuTime;
		fUserTimeMS = userTime;
		fBlockedTimeMS = blockedTime;
		fBlockedCount = blockedCount;
		fWaitedTime = waitedTime;
		fWaitedCount = waitedCount;
	}
	
	public long getBlockedCount() {
		return fBlockedCount;
	}

	public long getBlockedTimeMS() {
		return fBlockedTimeMS;
	}

	public long getCPUTimeMS() {
		return fCPUTimeMS;
	}

	public long getUserTimeMS() {
		return fUserTimeMS;
	}

	public long getWaitedCount() {
		return fWaitedCount;
	}

	public long getWaitedTime() {
		return fWaitedTime;
	}

	public String getThreadName() {
		return fThreadName;
	}
	
	/**
	 * Subtracts each old counter from its new one and takes the name from newStats; 1200 ms of CPU
	 * before and 1450 ms now gives 250. A first sample paired with itself yields all zeros, and
	 * ThreadInfo times of -1 on both sides also cancel to 0.
	 */
	public static ThreadPerfStats create(long oldCPUTime, long newCPUTime, long oldUserTime, long newUserTime, ThreadInfo oldStats, ThreadInfo newStats) {
		return new ThreadPerfStats(newStats.getThreadName(), newCPUTime - oldCPUTime, newUserTime - oldUserTime, newStats.getBlockedTime() - oldStats.getBlockedTime(), newStats.getBlockedCount() - oldStats.getBlockedCount(), newStats.getWaitedTime() - oldStats.getWaitedTime(), newStats.getWaitedCount() - oldStats.getWaitedCount());
	}

	/**
	 * Sums each field; only the name comes from stats, so argument order matters for the name
	 * alone.
	 */
	public static ThreadPerfStats aggregate(ThreadPerfStats stats, ThreadPerfStats stats2) {
		return new ThreadPerfStats(stats.getThreadName(), stats.getCPUTimeMS() + stats2.getCPUTimeMS(), stats.getUserTimeMS() + stats2.getUserTimeMS(), stats.getBlockedTimeMS() + stats2.getBlockedTimeMS(), stats.getBlockedCount() + stats2.getBlockedCount(), stats.getWaitedTime() + stats2.getWaitedTime(), stats.getWaitedCount() + stats2.getWaitedCount());
	}

	
}
