/*
 * Builds the metric repositories the agent gathers into. Each public safeGet method first resolves
 * a named metric of one fixed type through the data accumulator factory, then builds a repository
 * of the matching gatherer kind and attaches the pair to the caller's metric holder. Averages,
 * percentages, durations, counters, saturations, rates and timestamps get a striped
 * SharedDataStructure4 whose gatherer factory is told whether reads consume the value. Fluctuating
 * counters get an unstriped SharedDataStructure5 and always go through the global gatherer. The
 * stripe count is fixed per instance at construction, and the metric lookup runs before any
 * repository is built, so a bad name throws TransactionTransitionException and nothing is
 * registered.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.SaturationGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;

public final class RepositoryFactory {

    /**
     * Stripe count for high-concurrency instances when the agent property is absent or no agent is
     * reachable; the static repository getters below also use it, whatever an instance was
     * configured with.
     */
    private static final int kHighConcurrencyNumberOfStripes = 16;
    private static final int kLowConcurrencyNumberOfStripes = 1;
    /**
     * Agent indexed-property key whose integer value overrides the high-concurrency stripe count.
     */
    private static final String kNumberOfStripes = "com.dorratra.introscope.agent.highconcurrency.numberofstripes";

    /**
     * Volatile so that a factory installed later through setFactory is seen by every thread that
     * then calls unSafeGetMetricOfType.
     */
    private volatile DataAccumulatorFactory fFactory;
    /**
     * Chosen once in the constructor; every striped repository an instance method builds uses this
     * count.
     */
    private final int fNumberOfStripes;
    
    /**
     * Low concurrency, so every striped repository this instance builds has a single stripe.
     */
    public RepositoryFactory(DataAccumulatorFactory factory) { 
        this(factory, false);
    }

    public RepositoryFactory(DataAccumulatorFactory factory, boolean isHighConcurrency) { 
    	int numberOfStripesHighConcurrency = kHighConcurrencyNumberOfStripes;
    	// The property is read even when isHighConcurrency is false, and the result is then
    	// discarded; with no agent the catch leaves the default of 16 in place.
    	try {
    		numberOfStripesHighConcurrency = AgentShim.getAgent().IAgent_getIndexedProperties().getIntProperty(kNumberOfStripes, kHighConcurrencyNumberOfStripes);
    	} catch (AgentNotAvailableException e) {
    		// we use high concurrency number of stripe in agent not available
    	}
    	fFactory = factory;
    	// Example: with the property set to 32 and isHighConcurrency true, repositories are
    	// striped 32 ways; with isHighConcurrency false the count is 1 whatever the property says.
    	fNumberOfStripes = isHighConcurrency ? numberOfStripesHighConcurrency : kLowConcurrencyNumberOfStripes;
    }
    
	/**
	 * No factory is set, so setFactory must supply one before any safeGet call, since the metric
	 * lookup goes through fFactory.
	 */
	public RepositoryFactory() {
		this(null, false);
	}

	/**
	 * Resolves the integer duration metric first, so an invalid name throws before a repository
	 * exists. It then builds an average gatherer that is consumed on read and striped
	 * fNumberOfStripes ways. The returned repository can be one already held by the global
	 * gatherer rather than the one built here.
	 */
	public final IRepository  safeGetIntegerAverageDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerDuration;
		boolean shouldBeConsumedOnRead = true;
		// TransactionTransitionException must be unchecked, since this method declares no throws
		// clause; it propagates to whoever requested the metric.
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository result = safeGetIntegerAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}
	
	/**
	 * Identical to the plain integer average except for the metric type registered; the backend
	 * and business-transaction variants below follow the same shape.
	 */
	public final IRepository  safeGetFrontendIntegerAverageDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kFrontendIntegerDuration;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository result = safeGetIntegerAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
 	}
	
	public final IRepository  safeGetBackendIntegerAverageDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBackendIntegerDuration;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository result = safeGetIntegerAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
 	}
	
	public final IRepository  safeGetBizTrxIntegerAverageDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBizTrxIntegerDuration;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository result = safeGetIntegerAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
 	}

	/**
	 * Percentages reuse the average gatherer, and their lookup failure message is the one used for
	 * duration metrics.
	 */
	public final IRepository safeGetIntegerPercentageDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerPercentage;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository result = safeGetIntegerAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
 	}
	
	public final IRepository safeGetIntegerPercentageDataAccumulator(String metricName, int flags, ISharedMetricHolder target) {
		// The caller's flag bits are ORed into the percentage type, so the factory resolves the
		// name against the combined type value rather than plain kIntegerPercentage.
		int metricType = MetricTypes.kIntegerPercentage | flags;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository result = safeGetIntegerAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
 	}
	
	/**
	 * Long interval counters use the count gatherer, consumed on read, with the same striping as
	 * the averages; the frontend, backend and business-transaction variants differ only in type.
	 */
	public final IRepository safeGetLongIntervalCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kLongIntervalCounter;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		IRepository result = safeGetLongIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}
	
	public final IRepository safeGetFrontendLongIntervalCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kFrontendLongIntervalCounter;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		IRepository result = safeGetLongIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	public final IRepository safeGetBackendLongIntervalCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBackendLongIntervalCounter;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		IRepository result = safeGetLongIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	public final IRepository safeGetBizTrxLongIntervalCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBizTrxLongIntervalCounter;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		IRepository result = safeGetLongIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	/**
	 * Fluctuating counters take an unstriped SharedDataStructure5 and use the forced-shared path.
	 * So even an IMetricHolder target receives whatever repository the global gatherer already
	 * holds for this metric, and every holder asking for the same metric ends up with the same
	 * instance.
	 */
	public final IRepository safeGetIntegerFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
	}

	public final IRepository safeGetLongFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kLongFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
	}
	
	public final IRepository safeGetFrontendIntegerFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kFrontendIntegerFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
	}
	
	public final IRepository safeGetBackendIntegerFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBackendIntegerFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
 	}
	
	public final IRepository safeGetBizTrxIntegerFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBizTrxIntegerFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
 	}
	
	/**
	 * The aggregating fluctuating counters below are built exactly like the plain ones and differ
	 * only in the metric type looked up.
	 */
	public final IRepository safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerAggregatingFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
	}
	
	public final IRepository safeGetFrontendIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kFrontendIntegerAggregatingFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
	}
	
	public final IRepository safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBackendIntegerAggregatingFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
 	}
	
	public final IRepository safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kBizTrxIntegerAggregatingFluctuatingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		IRepository result = getSharedRepositoryNoSharedStructure(shouldBeConsumedOnRead);
		return combineMetricAndRepositoryForcedShared(target, metric, result);
 	}
	
	/**
	 * Long durations use the same average gatherer as integer durations; only the metric type
	 * differs.
	 */
	public final IRepository safeGetLongAverageDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kLongDuration;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long duration metric");
		IRepository result = safeGetLongAverageDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	/**
	 * Not final, unlike most getters here, so a subclass may change how saturation repositories
	 * are built.
	 */
	public IRepository safeGetIntegerSaturationDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerSaturation;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer saturation metric");
		IRepository result = safeGetIntegerSaturationDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	/**
	 * Rates are gathered by the count gatherer, consumed on read.
	 */
	public IRepository safeGetIntegerRateDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerRate;
		boolean shouldBeConsumedOnRead = true;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer rate metric");
		IRepository result = safeGetIntegerRateDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	/**
	 * Monotonically increasing counters use the count gatherer with consumption on read turned
	 * off. The long variant and the timestamp getter below build the identical repository and
	 * differ only in metric type.
	 */
	public final IRepository safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kIntegerMonotonicallyIncreasingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for an integer monotonically increasing counter metric");
		IRepository result = safeGetIntegerIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	public final IRepository safeGetLongMonotonicallyIncreasingCounterDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kLongMonotonicallyIncreasingCounter;
		boolean shouldBeConsumedOnRead = false;
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long monotonically increasing counter metric");
		IRepository result = safeGetIntegerIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	public final IRepository safeGetTimestampDataAccumulator(String metricName, ISharedMetricHolder target) {
		int metricType = MetricTypes.kLongTimestamp;
		boolean shouldBeConsumedOnRead = false;
		// The timestamp lookup reuses the monotonic-counter failure message, so a bad timestamp
		// name reports itself as a counter.
		AgentMetric metric = unSafeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a long monotonically increasing counter metric");
		IRepository result = safeGetIntegerIntervalCounterDataAccumulator(shouldBeConsumedOnRead, fNumberOfStripes);
		return combineMetricAndRepository(target, metric, result);
	}

	/**
	 * Links a resolved metric to its repository in one of two ways. A target that is an
	 * IMetricHolder gets the fresh repository directly, and the global gatherer is never
	 * consulted. Any other target gets whichever repository the global gatherer holds for the
	 * metric, which is the fresh one only if none was registered before.
	 */
	private IRepository combineMetricAndRepository(final ISharedMetricHolder target, final AgentMetric metric, final IRepository result) {
		if (target instanceof IMetricHolder) {
			// a single-metric holder keeps its own repository, no global lookup needed
			target.addMetric(metric, result);
			return result;
		}
		// A null result is taken to mean no earlier entry existed, so the fresh repository is
		// used. Otherwise the earlier one wins and the fresh one is dropped, which keeps every
		// shared holder of a metric on one repository.
		IRepository existing = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(metric, result);
		if (existing == null) {
			existing = result;
		}
		target.addMetric(metric, existing);
		return existing;
	}

	/**
	 * Same as the shared branch of combineMetricAndRepository but without the IMetricHolder
	 * shortcut, so single-metric holders also share the global repository.
	 */
	private IRepository combineMetricAndRepositoryForcedShared(final ISharedMetricHolder target, final AgentMetric metric, final IRepository result) {
		IRepository existing = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(metric, result);
		if (existing == null) {
			existing = result;
		}
		target.addMetric(metric, existing);
		return existing;
	}

	/**
	 * Each private helper from here down wraps a gatherer factory in a striped
	 * SharedDataStructure4. They differ only in the wrapper: average for durations, count for
	 * interval counters and rates, saturation for saturation.
	 */
	private IRepository safeGetIntegerAverageDataAccumulator(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
		IRepository result = new SharedDataStructure4(AverageMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		return result;
	}
	
	private IRepository safeGetIntegerIntervalCounterDataAccumulator(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
		IRepository result = new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		return result;
	}
	
	private IRepository safeGetIntegerSaturationDataAccumulator(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
		IRepository result = new SharedDataStructure4(SaturationGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		return result;
	}

	private IRepository safeGetIntegerRateDataAccumulator(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
		IRepository result = new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		return result;
	}

	private IRepository safeGetLongAverageDataAccumulator(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
		IRepository result = new SharedDataStructure4(AverageMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		return result;
	}
	
	private IRepository safeGetLongIntervalCounterDataAccumulator(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
		IRepository result = new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		return result;
	}
    
	@SuppressWarnings("unused")
	private IRepository getSharedRepository(final boolean shouldBeConsumedOnRead, final int numberOfStripes) {
        return new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
    }
    
    @SuppressWarnings("unused")
	private IRepository getSharedRepository(ISharedElement wrapper, final int numberOfStripes) {
        return new SharedDataStructure4(wrapper, numberOfStripes);
    }
    
    /**
     * Protected, so a subclass can change the repository that every fluctuating-counter getter
     * receives.
     */
    protected IRepository getSharedRepositoryNoSharedStructure(final boolean shouldBeConsumedOnRead) {
    	// does not share structure
        return new SharedDataStructure5(false);
    }
    
	/**
	 * The static getters take no instance setting and always stripe 16 ways; the average
	 * repository is always consumed on read.
	 */
	public static IRepository getAverageMetricRepository() {
        return new SharedDataStructure4(AverageMetricGathererWrapper.getFactory(true), kHighConcurrencyNumberOfStripes);
    }

	public static IRepository getCountQueuedRepository(final boolean shouldBeConsumedOnRead) {
        return new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), kHighConcurrencyNumberOfStripes);
    }

	/**
	 * Builds the same unstriped repository the fluctuating counters receive.
	 */
	public static IRepository getCountImmediateRepository(final boolean shouldBeConsumedOnRead) {
        return new SharedDataStructure5(false);
    }

	/**
	 * Replaces the lookup factory for later metric resolutions; repositories already built keep no
	 * reference to it and are unaffected.
	 */
	public void setFactory(DataAccumulatorFactory fFactory) {
		this.fFactory = fFactory;
	}
    
    /**
     * Static form of the lookup that goes through the given agent's factory instead of fFactory;
     * the failure rule is the same.
     */
    public static AgentMetric unSafeGetMetricOfType(IAgent agent, String formattedMetricName, int metricType, String errorMessage) throws TransactionTransitionException {
    	AgentMetric metric = agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(formattedMetricName, metricType, errorMessage);
        // Both a null result and the kNullAgentMetric placeholder count as failure and end the
        // request with an exception.
        if (metric == null || metric == AgentMetric.kNullAgentMetric) {
        	throw new TransactionTransitionException("Metric is null for " + formattedMetricName);
        }
		return metric;
	}

	public AgentMetric unSafeGetMetricOfType(final String formattedMetricName, final int metricType, final String errorMessage) throws TransactionTransitionException {
		AgentMetric metric = fFactory.safeGetMetricOfType(formattedMetricName, metricType, errorMessage);
        if (metric == null || metric == AgentMetric.kNullAgentMetric) {
        	throw new TransactionTransitionException("Metric is null for " + formattedMetricName);
        }
		return metric;
	}
    
	/**
	 * Receives the outcome of the callback form of the lookup in place of an exception.
	 */
	public interface ISafeGetMetricOfTypeResultCallBack {
        
        public void onSuccess(AgentMetric metric);
        public void onFailure(AgentMetric metric);
        
    }
    
    /**
     * Reports a failed lookup through onFailure instead of throwing. onFailure receives either
     * null or kNullAgentMetric, so implementations must handle both.
     */
    public static void safeGetMetricOfType(IAgent agent, String formattedMetricName, int metricType, String errorMessage, ISafeGetMetricOfTypeResultCallBack result) throws TransactionTransitionException {
    	AgentMetric metric = agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(formattedMetricName, metricType, errorMessage);
        if (metric == null || metric == AgentMetric.kNullAgentMetric) {
        	result.onFailure(metric);
        } else {
        	result.onSuccess(metric);
        }
	}
}
