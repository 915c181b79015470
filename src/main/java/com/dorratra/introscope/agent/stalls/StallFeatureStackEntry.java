package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StallFeatureStackEntry
{
	private boolean fHaveReportedStall = false;
	private boolean fPropagateStallMetric = false;
	private BlameStackFeatureStackEntry fEntry;
	private String fComponentName;
	private final long fThresholdInMillis;
	final private static String kMetricNameSuffix = ":Stall Count";
	private final BlameStackFeatureBlameStack fStack;
	private IIntegerFluctuatingCounterDataAccumulator fStallAccumulator;
	private IIntegerFluctuatingCounterDataAccumulator fOriginalComponentStallAccumulator;
	// the snapshots corresponding to this stall at the time they were taken (multiple snapshots - initial & forced stalls)
	private ArrayList snapshots = new ArrayList(2); // ArrayList<BlameStackSnapshot>

	final private int kOriginalComponentNameIndex = 0; //index into defaultBackendData for the original component name
	final private int kDefaultBackendNameIndex = 1; //index into defaultBackendData for the default backend name
	private static final String STALLED_TRANSACTION = "Stalled Transaction";

	public StallFeatureStackEntry(BlameStackFeatureBlameStack stack, long thresholdInMillis)
	{
		this(stack, null, thresholdInMillis);
	}

	public StallFeatureStackEntry(BlameStackFeatureBlameStack stack, BlameStackFeatureStackEntry entry,
			long threshold)
	{
		fStack = stack;
		fEntry = entry;
		fThresholdInMillis = threshold;
	}

	public boolean checkIfStalled(long now)
	{
		// Strictly greater: a call exactly at the threshold has not stalled yet.
		boolean haveStalled = now > (fEntry.getStartTime() + fThresholdInMillis);
		// check if we've stalled, and report it
		// either, we haven't stalled, or we've already reported it
		if (!haveStalled || fHaveReportedStall)
			return haveStalled;

		BlameStackSnapshot snapshot = fStack.IBlameStack_getSnapshot(fComponentName);
		forceStallWithoutEvent(snapshot);
		// set up extra params and send an error snapshot for the stall
		fStack.IBlameStack_addExtraParameter ("Error Message", STALLED_TRANSACTION);
		HashMap params = new HashMap ();
		params.put ("Trace Type", "ErrorSnapshot");
		params.put ("Error Message", STALLED_TRANSACTION);
		fStack.makeAndSendSnapshot (null, params);
		return haveStalled;
	}

	public void forceStallWithoutEvent(BlameStackSnapshot snapshot)
	{
		snapshots.add (snapshot);

		String[] defaultBackendData = fStack.getDefaultBackendData();

		// When the component is the default back end, the stall counts both under that name and
		// under the original component's name, and pop undoes both.
		if (defaultBackendData != null && fComponentName.equals(defaultBackendData[kDefaultBackendNameIndex]))
		{
			fStallAccumulator = StallFeature.getDefaultBackendAccumulator(fComponentName + kMetricNameSuffix);
			// The first accumulator is given the snapshot and the second is not, so decrement must
			// match in pop.
			fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
			String originalComponentName = defaultBackendData[kOriginalComponentNameIndex];
			fOriginalComponentStallAccumulator = StallFeature.getAccumulator(originalComponentName + kMetricNameSuffix);
			fOriginalComponentStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		}
		else
		{
			fStallAccumulator = StallFeature.getAccumulator(fComponentName + kMetricNameSuffix);
			fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
		}

		fHaveReportedStall = true;
	}

	public void push(String component)
	{
		fComponentName = component;
		fHaveReportedStall = false;
	}

	public void pop()
	{
		//if we have actually reported it, and we have an accumulator, then we need to undo it as we
		//      are popping
		if (fHaveReportedStall && fStallAccumulator != null)
		{
			// One decrement per recorded snapshot, matching one increment per
			// forceStallWithoutEvent call.
			for (Iterator snapshotIterator = snapshots.iterator(); snapshotIterator.hasNext();)
			{
				BlameStackSnapshot snapshot = (BlameStackSnapshot) snapshotIterator.next();
				fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement(snapshot);

				if (fOriginalComponentStallAccumulator != null)
				{
					// also undo the stall counted against the original component
					fOriginalComponentStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}
			}
		}

		// The snapshot list is kept until init; a second pop without a push decrements nothing
		// because this flag is false.
		fHaveReportedStall = false;
	}

	public String toString()
	{
		return "Entry for: " + fComponentName;
	}

	public void init(BlameStackFeatureStackEntry entry)
	{
		fEntry = entry;
		fHaveReportedStall = false;
		fPropagateStallMetric = false;
		fStallAccumulator = null;
		fOriginalComponentStallAccumulator = null;
		snapshots.clear();
	}

	public void setPropagateStallMetric(boolean b)
	{
		fPropagateStallMetric = b;
	}

	public boolean shouldPropagateStallMetric()
	{
		return fPropagateStallMetric;
	}

	public void setBackend(String component)
	{
		// Changes the name used for metric and snapshot lookups of this entry; push sets it again.
		fComponentName = component;
	}

	public String getComponent()
	{
		return fComponentName;
	}
}
