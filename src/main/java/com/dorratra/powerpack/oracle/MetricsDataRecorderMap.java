/*
 * Keeps one process-wide map from metric name to MarkableDataRecorder and uses each recorder's
 * mark to find metrics that went unreported. A reporting pass is meant to run unmarkDataRecorders
 * first, then record data through the wrappers, each of which marks itself, and then
 * cleanUpStrayDataRecorders, which reinitializes whatever is still unmarked. The remaining methods
 * pass straight through to a HashMap, casting values back to DataRecorder on the way out.
 */
package com.dorratra.powerpack.oracle;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.MarkableDataRecorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MetricsDataRecorderMap {
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	static MetricsDataRecorderMap myself;
	// HashMap<String, MarkableDataRecorder>
	HashMap metricsDataRecorderMap = new HashMap();

	private MetricsDataRecorderMap() {

	}

	public static MetricsDataRecorderMap getInstance() {
		if (myself == null) {
			myself = new MetricsDataRecorderMap();
		}
		return myself;
	}

	/**
	 * Returns the recorder previously stored under the same metric, or null; the new one replaces
	 * it.
	 */
	public DataRecorder put(String aMetric, MarkableDataRecorder aDataRecorder) {
		return (DataRecorder) this.metricsDataRecorderMap
				.put(aMetric, aDataRecorder);
	}

	public DataRecorder get(String aKey) {
		return (DataRecorder) this.metricsDataRecorderMap.get(aKey);
	}

	public DataRecorder remove(String aMetric) {
		return (DataRecorder) this.metricsDataRecorderMap.remove(aMetric);
	}

	public boolean containsKey(String aKey) {
		return this.metricsDataRecorderMap.containsKey(aKey);
	}

	public boolean containsValue(DataRecorder aRecorder) {
		return this.metricsDataRecorderMap.containsValue(aRecorder);
	}

	public int size() {
		return this.metricsDataRecorderMap.size();
	}

	public void clear() {
		this.metricsDataRecorderMap.clear();
	}

	public void unmarkDataRecorders() {
		Set set = this.metricsDataRecorderMap.keySet();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			String metric = (String) iterator.next();
			MarkableDataRecorder mdr = (MarkableDataRecorder) this.metricsDataRecorderMap
					.get(metric);
			mdr.unmark();
		}
	}

	public void cleanUpStrayDataRecorders() {
		// Any metrics left on that weren't reported get "cleaned up" -- i.e.
		// they were reported previously, but didn't show up this time
		// around....
		int numberOfStraysFound = 0;
		Set set = this.metricsDataRecorderMap.keySet();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			String oracleMetric = (String) iterator.next();
			MarkableDataRecorder mdr = (MarkableDataRecorder) this.metricsDataRecorderMap
					.get(oracleMetric);
			if (!mdr.isMarked()) {
				IntroscopeLogger.getLogger().debug(
						"Cleaning up DataRecorder for unreported metric: "
								+ mdr.getMetricName());
				// Strays are reset but stay in the map, so a later report reuses the same
				// recorder.
				mdr.reinitialize();
				numberOfStraysFound++;
			}
		}
		IntroscopeLogger.getLogger().debug(
				"Cleaned up " + numberOfStraysFound + " orphaned DataRecorders");
	}

}
