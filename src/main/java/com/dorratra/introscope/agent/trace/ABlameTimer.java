package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * ABlameTimer is an abstract base class for probes using the full
 * suite of blame stack information.
 *
 * ABlameTimer traces the following pieces of information
 *   the number of concurrent invocations (if enabled)
 *   the number of requests
 *   average response time
 *
 * These are tracked both for the metric itself and for the blamed component.
 */
public abstract class ABlameTimer extends ASingleInstanceTracerFactory {

	private static final int kDefaultStringBufferSize = 128;

	/*
	 * Whether or not to trace the number of concurrent invocations
	 */
	private final boolean fTraceConcurrency;

	/**
	 * Metric names and data accumulators, kept here when caching can be used.
	 */
	private CacheValue fCacheValue;


	/**
	 * Create a Blame Timer, subclasses supply the metric names through
	 * getRateString, getAverageString and getCountString
	 * @param agent the agent to use
	 * @param parameters the parameters passed to the agent
	 * @param probe probe Identification
	 * @param sampleTracedObject a sample object of the type that the should get traced
	 * @param traceConcurrency should we worry about the concurrency of this object
	 */
	public ABlameTimer(IAgent agent,
				 	 AttributeListing parameters,
				 	 ProbeIdentification probe,
				 	 Object sampleTracedObject,
				 	 boolean traceConcurrency) {
		super(agent, parameters, probe, sampleTracedObject);
		fTraceConcurrency = traceConcurrency;
	}

	/**
	 * Reentrancy is fixed at instance level for every blame timer.
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}


	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff
	 */
	public boolean ITracerFactory_isShutoff() {
		// A blame timer never reports itself as shut off; shut-off is checked per accumulator
		// instead.
		return false;
	}


	/**
	 * Return the format string to use for the rate metric. Used for both
	 * the top-level and component-level metrics. Must return something -- otherwise
	 * the rate metric will be inaccessible
	 */
	protected abstract String getRateString();


	/**
	 * Return the format string to use for the average metric. Used for both
	 * the top-level and component-level metrics. Must return something -- otherwise
	 * the average metric will be inaccessible
	 */
	protected abstract String getAverageString();


	/**
	 * Return the format string to use for the count metric. Used for both
	 * the top-level and component-level metrics.
	 */
	protected abstract String getCountString();


	/**
	 * Return the String for the First Class of the Metric that is being
	 * created for this tracer -- this default implementation uses the
	 * RuntimeSimpleClassName method of ProbeIdentification
	 */
	protected String getInstanceName (int tracerIndex,
			   						   InvocationData data) {
		// Defaults to the simple runtime class name; it becomes the part after '|' in the
		// component name.
		return getProbeIdentification ().getRuntimeSimpleClassName ();
	}


	private final boolean traceConcurrency () {
		return fTraceConcurrency;
	}


	public void ITracer_startTrace (int tracerIndex,
									InvocationData data) {

			ComponentTracer componentTracer = getComponentTracer ();

			// Passes true here so a stack exists to push onto; finishTrace passes false and
			// expects the stack created here.
			IBlameStack stack = data.getStack (componentTracer, true);
			// The start time must be stored before finishTrace reads the elapsed wall-clock time.
			data.storeWallClockStartTime ();

			CacheValue cacheValue = getCacheValue (tracerIndex, 
											       data);

				// Pushed here and popped in finishTrace under the same component name, so start
				// and finish must resolve to the same CacheValue.
				componentTracer.addComponent (stack, 
							  cacheValue.getComponentName (), 
							  data);

			if (traceConcurrency ()) {
				// increment the concurrent invocations counter for this Component of this instance

								
						IIntegerFluctuatingCounterDataAccumulator count = cacheValue.getCategoryCount ();
						Assertion.wilyAssert (count != null);
						// The count is null whenever concurrency tracing was off when the
						// CacheValue was built.
						if (count != null) count.IIntegerFluctuatingCounterDataAccumulator_increment ();


				count = cacheValue.getComponentCount ();
				Assertion.wilyAssert (count != null);
				if (count != null) count.IIntegerFluctuatingCounterDataAccumulator_increment ();


					}
	}


	public final void ITracer_finishTrace (int tracerIndex,
						 					InvocationData data) {


		ComponentTracer componentTracer = getComponentTracer ();

		IBlameStack stack = data.getStack (componentTracer, false);
		CacheValue cacheValue = getCacheValue (tracerIndex, 
										       data);

		// take this component off the blame stack
		componentTracer.removeComponent (stack, 
						 cacheValue.getComponentName ());

		// Read once so the category and component averages record the same value.
		int elapsedTime = data.getWallClockElapsedTimeAsInt ();


		IIntegerRateDataAccumulator rate = cacheValue.getCategoryRate ();
		// Shut-off accumulators are skipped; the rate and average accumulators are used without a
		// null check.
		if (!rate.IDataAccumulator_isShutOff ()) rate.IIntegerRateDataAccumulator_addSingleIncident ();

		IIntegerAverageDataAccumulator average = cacheValue.getCategoryAverage ();
		if (!average.IDataAccumulator_isShutOff ()) average.IIntegerAggregatingDataAccumulator_recordDataPoint (elapsedTime);


		IIntegerFluctuatingCounterDataAccumulator count = null;

		// Undoes the increment from startTrace so the concurrent count returns to its level before
		// this invocation.
		if (traceConcurrency ()) {
			// decrement the concurrent invocations counter for this Component of this instance
			count = cacheValue.getCategoryCount ();
			Assertion.wilyAssert (count != null);
			if (count != null) count.IIntegerFluctuatingCounterDataAccumulator_decrement ();
		}


					BlameStackSnapshot snapshot;
			
		// Taken after removal; the component rate and average are recorded against this snapshot.
		snapshot = componentTracer.getSnapshot (stack, 
							cacheValue.getComponentName ());

		rate = cacheValue.getComponentRate ();
		if (!rate.IDataAccumulator_isShutOff ()) rate.IIntegerRateDataAccumulator_addSingleIncident (snapshot);

		average = cacheValue.getComponentAverage ();
		if (!average.IDataAccumulator_isShutOff ()) average.IIntegerAggregatingDataAccumulator_recordDataPoint (elapsedTime, snapshot);

		if (traceConcurrency ()) {
			count = cacheValue.getComponentCount ();

			Assertion.wilyAssert (count != null);
			if (count != null) count.IIntegerFluctuatingCounterDataAccumulator_decrement ();


		}
	}


	
	/**
	 * Return the metric names and accumulators for this invocation; built once
	 * and kept when caching can be used, otherwise built on every call
	 */
	protected final CacheValue getCacheValue (int tracerIndex,
											InvocationData data) {

		CacheValue rval;

		// When caching is allowed the names are built once from the first invocation's instance
		// and parameterized names, and every later call reuses them, so those names must not vary
		// between invocations.
		if (canUseCaching ()) {
			// The null check and assignment are not synchronized; concurrent first calls may each
			// build a value and the last write wins.
			if (fCacheValue == null) {
				fCacheValue = buildCacheValue (getInstanceName (tracerIndex, data), 
							               formatParameterizedName (data), 
							               traceConcurrency ());
			}

			rval = fCacheValue;
		} 
		else {
			// Without caching the names are rebuilt and the accumulators looked up again on every
			// start and every finish.
			rval = buildCacheValue (getInstanceName (tracerIndex, data), 
								    formatParameterizedName (data), 
								    traceConcurrency ());
		}

		return rval;
	}


	/**
	 * This is the function which builds a struct to hold the cached information.
	 * @param instanceName the name of the instance for this
	 * @param metricName the name of this metric that you're tracing, pulled from the probe information
	 * @param traceConcurrency does this need to measure concurrency
	 */
	private CacheValue buildCacheValue (String instanceName, 
				   						String metricName,
										boolean traceConcurrency) {


		// remember the position right after the colon in each of the strings
		int index;

		StringBuffer buffer = new StringBuffer (kDefaultStringBufferSize);

		buffer.append (metricName);
		buffer.append (':');

		// Offset just past the colon; each metric suffix is appended from here and the buffer is
		// cut back to it before the next one.
		index = buffer.length (); // strings are assumed to be added AFTER this index in the buffer

		String categoryCountString = null;
		String componentCountString = null;

		IIntegerFluctuatingCounterDataAccumulator categoryCount = null;
		IIntegerFluctuatingCounterDataAccumulator componentCount = null;

		// The count accumulators and their names stay null unless concurrency is traced; callers
		// must check traceConcurrency or null before using them.
		if (traceConcurrency) {
			buffer.append (getCountString ());
			categoryCountString = buffer.toString ();
			categoryCount = getDataAccumulatorFactory ().safeGetIntegerFluctuatingCounterDataAccumulator (categoryCountString);

		}


		// Rewinds to just after "metricName:" so each metric name is built from the same prefix;
		// without the reset the strings would pile up, e.g. "M:CountRate".
		buffer.setLength (index);
		buffer.append (getRateString ());
		String categoryRateString = buffer.toString ();
		IIntegerRateDataAccumulator categoryRate = getDataAccumulatorFactory ().safeGetIntegerRateDataAccumulator (categoryRateString);

		buffer.setLength (index);
		buffer.append (getAverageString ());
		String categoryAverageString = buffer.toString ();
		IIntegerAverageDataAccumulator categoryAverage = getDataAccumulatorFactory ().safeGetIntegerAverageDataAccumulator (categoryAverageString);

		buffer.setLength (index);

		String componentNameString;

		// put in the blame pivot character in the same place the colon is
		buffer.setCharAt (index - 1,'|');
		buffer.append (instanceName);
		componentNameString = buffer.toString ();

		// From here the component metrics hang off the component name, e.g. "M|Inst:Rate" and
		// "M|Inst:Average".
		buffer.append (':');
		index = buffer.length (); // strings are assumed to be added AFTER this index in the buffer


		if (traceConcurrency) {
			buffer.append (getCountString ());
			componentCountString = buffer.toString ();
			componentCount = getDataAccumulatorFactory ().safeGetIntegerFluctuatingCounterDataAccumulator (componentCountString);
		}

		buffer.setLength (index);
		buffer.append (getRateString ());
		String componentBlamedRate = buffer.toString ();
		IIntegerRateDataAccumulator componentRate = getDataAccumulatorFactory ().safeGetIntegerRateDataAccumulator (componentBlamedRate);

		buffer.setLength (index);
		buffer.append (getAverageString ());
		String componentBlamedAverage = buffer.toString ();
		IIntegerAverageDataAccumulator componentAverage = getDataAccumulatorFactory ().safeGetIntegerAverageDataAccumulator (componentBlamedAverage);

		// The component rate and average name strings are kept alongside the accumulators; the
		// category name strings are not.
		return new CacheValue (componentNameString, 
							   componentBlamedRate, 
							   componentBlamedAverage, 
							   categoryCount, categoryRate, categoryAverage,
							   componentCount, componentRate, componentAverage
			);
	}


	/**
	 * Private class which acts simply as a way of keeping track of various strings
	 * and data accumulators that we'll be using
	 */
	private static final class CacheValue {
		private final String fComponentName;
		private final String fComponentBlamedRate;
		private final String fComponentBlamedAverage;

		private final IIntegerFluctuatingCounterDataAccumulator fCategoryCount;
		private final IIntegerFluctuatingCounterDataAccumulator fComponentCount;

		private final IIntegerRateDataAccumulator fCategoryRate;
		private final IIntegerRateDataAccumulator fComponentRate;

		private final IIntegerAverageDataAccumulator fCategoryAverage;
		private final IIntegerAverageDataAccumulator fComponentAverage;

		public CacheValue (String componentName,
					    String componentBlamedRate,
					    String componentBlamedAverage,
					    IIntegerFluctuatingCounterDataAccumulator categoryCount,
					    IIntegerRateDataAccumulator categoryRate,
					    IIntegerAverageDataAccumulator categoryAverage,
					    IIntegerFluctuatingCounterDataAccumulator componentCount,
					    IIntegerRateDataAccumulator componentRate,
					    IIntegerAverageDataAccumulator componentAverage) {

			fComponentName = componentName;
			fComponentBlamedRate = componentBlamedRate;
			fComponentBlamedAverage = componentBlamedAverage;

			fCategoryCount = categoryCount;
			fCategoryRate = categoryRate;
			fCategoryAverage = categoryAverage;

			fComponentCount = componentCount;
			fComponentRate = componentRate;
			fComponentAverage = componentAverage;
		}

		public String getComponentName () {
			return fComponentName;
		}


		public String getComponentBlamedRate () {
			return fComponentBlamedRate;
		}


		public String getComponentBlamedAverage () {
			return fComponentBlamedAverage;
		}


		public IIntegerFluctuatingCounterDataAccumulator getCategoryCount () {
			return fCategoryCount;
		}


		public IIntegerRateDataAccumulator getCategoryRate () {
			return fCategoryRate;
		}


		public IIntegerAverageDataAccumulator getCategoryAverage () {
			return fCategoryAverage;
		}


		public IIntegerFluctuatingCounterDataAccumulator getComponentCount () {
			return fComponentCount;
		}


		public IIntegerRateDataAccumulator getComponentRate () {
			return fComponentRate;
		}


		public IIntegerAverageDataAccumulator getComponentAverage () {
			return fComponentAverage;
		}
	}

}
