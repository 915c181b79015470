/*
 * Baseline kept per thread id between harvests: the last ThreadInfo plus CPU and user times
 * already divided down to milliseconds, which the next ThreadPerfStats.create subtracts from.
 */
package com.dorratra.introscope.thread.management;

import java.lang.management.ThreadInfo;

public class ThreadTrackingStats {

	private final long fCPUTimeMS;
	private final long fUserTimeMS;
	private final ThreadInfo fThreadInfo;
	
	public ThreadTrackingStats(ThreadInfo threadInfo, long cpuTime, long userTime) {
		fThreadInfo = threadInfo;
		fCPUTimeMS = cpuTime;
		fUserTimeMS = userTime;
	}

	public long getCPUTimeMS() {
		return fCPUTimeMS;
	}

	public ThreadInfo getThreadInfo() {
		return fThreadInfo;
	}

	public long getUserTimeMS() {
		return fUserTimeMS;
	}
}
