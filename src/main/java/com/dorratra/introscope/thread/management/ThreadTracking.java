package com.dorratra.introscope.thread.management;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the last CPU, user and ThreadInfo reading per thread id so that each harvest reports only
 * what happened since the previous call.
 */
public class ThreadTracking {
	
	private HashMap<Long, ThreadTrackingStats> fCPUTracking = new HashMap<Long, ThreadTrackingStats>();
	
	private int fEMCPUUsedPercent = 0;

	public ThreadTracking() {
		//Empty constructor
	}
	
	/**
	 * This enables cpu time and contention on the Thread MXBean if required.
	 * @param usecputime
	 * @param usecontention
	 */
	public ThreadTracking(boolean usecputime, boolean usecontention) {
		// Setting these can throw when the VM lacks support, so failure leaves the bean as it was.
		try {
			ManagementFactory.getThreadMXBean().setThreadCpuTimeEnabled(usecputime);
			ManagementFactory.getThreadMXBean().setThreadContentionMonitoringEnabled(usecontention);
		} catch(Throwable t) {
			//Ignored, the VM may not support these settings
		}
	}
	
	/**
	 * Each call advances the stored baseline, so calling it outside a harvest shrinks the next
	 * harvest's deltas.
	 */
	public ThreadPerfStats[] getThreadCPUTimes() {
		HashMap<ThreadInfo, ThreadPerfStats> result = new HashMap<ThreadInfo, ThreadPerfStats>();
		
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Starts with every tracked id; ids still alive are removed below, and whatever is left
		// gets purged.
		HashSet<Long> deadThreads = new HashSet<Long>(fCPUTracking.keySet());
		
		long[] ids = bean.getAllThreadIds();
		ThreadInfo[] infos = bean.getThreadInfo(ids);
		
		for(int i=0;i<ids.length;i++) {
			Long threadID = ids[i];
			
			//Get the CPU time, if support is around
			long cpuTime;
			try {
				cpuTime = bean.getThreadCpuTime(ids[i]);
			} catch (Throwable e) {
				// -1 marks "unsupported"; divided by 1000000 below it becomes 0, so such threads
				// report zero CPU.
				cpuTime = -1;
			}
			
			//Get the User time, if supported.
			long userTime;
			try {
				userTime = bean.getThreadUserTime(ids[i]);
			} catch (Throwable e) {
				userTime = -1;
			}
			
			deadThreads.remove(threadID);	//Thread is alive
			
			if(infos[i] != null) {
				//The thread may have died since the ids were read.
				cpuTime = cpuTime/1000000L;
				userTime = userTime/1000000L;
				
				ThreadTrackingStats oldStats = fCPUTracking.get(threadID);
				if(oldStats == null) {
					// A new thread uses its current reading as its baseline, so its first interval
					// reports zero.
					oldStats = new ThreadTrackingStats(infos[i], cpuTime, userTime);
				}
				ThreadPerfStats perfStats = ThreadPerfStats.create(oldStats.getCPUTimeMS(), cpuTime, oldStats.getUserTimeMS(), userTime, oldStats.getThreadInfo(), infos[i]);
				result.put(infos[i], perfStats);
				// Stores the new reading as the baseline for the next call.
				fCPUTracking.put(threadID, new ThreadTrackingStats(infos[i], cpuTime, userTime));	
			} 
		}
		
		//ok, now lets get rid of the dead threads.
		for(Long key : deadThreads) {
			fCPUTracking.remove(key);
		}
		
		return result.values().toArray(new ThreadPerfStats[result.size()]);
	}

	private static final Pattern sHexPattern = Pattern.compile("(.*)@[a-f,0-9]+");
	/**
	 * Removes every digit, turns ':' and '|' into spaces and trims, so threads that differ only by
	 * number share one metric name, e.g. "Worker-12" becomes "Worker-". A trailing "@" plus hex
	 * suffix is cut to end at '@'.
	 */
	public String getNormalizedThreadName(String name) {
		
		//Numerics need to be removed here as well.
		char[] temp = new char[name.length()];
		int pos = 0;
		
		for(int i =0;i<name.length();i++) {
			char c = name.charAt(i);
			if(Character.isDigit(c)) {
				//Nothing, don't add
			} else {
				if ((c == ':') || (c == '|')) {
					c = ' ';
				}
				temp[pos++] = c;
			}
		}
		
		String result = new String(temp, 0, pos).trim();
		
		Matcher hexDigitMatcher = sHexPattern.matcher(result);
		if (hexDigitMatcher.matches()) {
			// Matching runs after digits are stripped, so only the letters a-f and commas remain
			// after the '@'.
			int pos2 = result.lastIndexOf('@');
			// We add 1 to pos to keep separator.
			return result.substring(0, pos2 + 1);
		} 
		
		return result;
	}
	
	/**
	 * stopTime is not used; the timesliced value is built with startTime for both ends.
	 */
	private AgentMetricData generateIntMetric(long startTime, long stopTime, String name, int valueType, int value) throws BadlyFormedNameException {
		IntegerTimeslicedValue tsv = new IntegerTimeslicedValue(valueType, startTime, startTime, null, value);
		return new AgentMetricData(AgentMetric.getAgentMetric(name, valueType), Frequency.kDefaultSystemFrequency, tsv);
	}
	
	/**
	 * Returns the CPU usage for the EM as calculated
	 * by the thread utilization and the CPU count during the
	 * last harvest.
	 * 
	 * @return
	 */
	public int getEMCPUUsedPercent() {
		return fEMCPUUsedPercent;
	}
	
	/**
	 * this will generate the appropriate metrics then reset the counter. Basically a harvest call
	 * 
	 * @return
	 * @throws BadlyFormedNameException 
	 */
	public AgentMetricData[] harvestThreadMetrics(long startTime, long stopTime, String metricprefix) throws BadlyFormedNameException {
		// Threads whose names normalize to the same string are summed into one entry.
		HashMap<String, ThreadPerfStats> threadMap = new HashMap<String, ThreadPerfStats>();
		LinkedList<AgentMetricData> resultList = new LinkedList<AgentMetricData>();
		
		ThreadPerfStats[] threadStats = getThreadCPUTimes();
		//Map the data for combination
		for(ThreadPerfStats stat : threadStats) {
			String metricName = getNormalizedThreadName(stat.getThreadName());
			ThreadPerfStats prevStat = threadMap.get(metricName);
			threadMap.put(metricName, (prevStat == null ? stat : ThreadPerfStats.aggregate(prevStat, stat)));
		}

		//Now lets generate data.
		long overallTime = 0;
		for(Map.Entry<String, ThreadPerfStats> entry : threadMap.entrySet()) {
			String metricName = metricprefix + entry.getKey();
			ThreadPerfStats stats = entry.getValue();
			// Only CPU time feeds the EM CPU percentage.
			overallTime += stats.getCPUTimeMS();	//For EM CPU Used Percent
			// Casting to int truncates values above Integer.MAX_VALUE.
			resultList.add(generateIntMetric(startTime, stopTime, metricName + ":CPU Time (ms)", MetricTypes.kIntegerFluctuatingCounter, (int)stats.getCPUTimeMS()));
			resultList.add(generateIntMetric(startTime, stopTime, metricName + ":User Time (ms)", MetricTypes.kIntegerFluctuatingCounter, (int)stats.getUserTimeMS()));
			resultList.add(generateIntMetric(startTime, stopTime, metricName + ":Blocked Time (ms)", MetricTypes.kIntegerFluctuatingCounter, (int)stats.getBlockedTimeMS()));
			resultList.add(generateIntMetric(startTime, stopTime, metricName + ":Blocked Count", MetricTypes.kIntegerFluctuatingCounter, (int)stats.getBlockedCount()));
			resultList.add(generateIntMetric(startTime, stopTime, metricName + ":Wait Time (ms)", MetricTypes.kIntegerFluctuatingCounter, (int)stats.getWaitedTime()));
			resultList.add(generateIntMetric(startTime, stopTime, metricName + ":Wait Count", MetricTypes.kIntegerFluctuatingCounter, (int)stats.getWaitedCount()));
		}
		
		//Lastly compute the CPU Used Percent
		fEMCPUUsedPercent = (int)(overallTime * 100 / 15000); //Use our current counter approach and use that as a guide
		// The percentage assumes a 15000 ms interval and is split across processors, e.g. 6000 ms
		// on 4 CPUs gives 6000*100/15000 = 40, then 40/4 = 10.
		fEMCPUUsedPercent = fEMCPUUsedPercent/Runtime.getRuntime().availableProcessors();
		
		resultList.add(generateIntMetric(startTime, stopTime, "Enterprise Manager|CPU:EM CPU Used (%)", MetricTypes.kIntegerPercentage, fEMCPUUsedPercent));
		
		return resultList.toArray(new AgentMetricData[resultList.size()]);
	}
}
