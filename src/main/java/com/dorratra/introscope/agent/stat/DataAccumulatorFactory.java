/*
 * Hands out metric data accumulators keyed by AgentMetric, building at most one per metric in this
 * factory and registering each new one with a tracker. The public methods come in three families.
 * safeGet* never throws checked exceptions: bad names fall back to a fixed name, type conflicts
 * get a numbered suffix, and changes to constant values are only logged. get* passes name and type
 * errors on but accepts an existing accumulator, and create* also rejects an existing one. Each
 * method resolves the name to a metric, looks the metric up in a two-level cache, and if it is
 * absent builds the accumulator under the factory lock, choosing the class from the metric type.
 * Removal drops the cache entry, untracks the accumulator and marks it removed.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.ConstantValueCannotChangeException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All public entry points delegate to private helpers that share one lock, the factory instance
 * itself, for creation and for removal from the cache.
 */
public final class DataAccumulatorFactory
{
	/**
	 * Upper bound on the attempts made by safeGetMetricOfType; after this many bad-name or
	 * conflict retries it gives up with InternalException.
	 */
	private static final int kSafeMetricNameArbitraryCeiling = 100;
	/**
	 * Told about each accumulator newly put in the cache and about each one removed through
	 * untrackAccumulatorForMetric.
	 */
	private final IDataAccumulatorTracker fTracker;
	/**
	 * Destination for the error and verbose output of the three log helpers.
	 */
	private final IModuleFeedbackChannel fFeedbackChannel;
	/**
	 * Turns the resource keys used by the log helpers into formatted, localized error text.
	 */
	private final IStringLocalizer fStringLocalizer; 
	/**
	 * Metric-to-accumulator map for this factory. Reads go through lookupAccumulator without the
	 * lock. Puts happen under the factory lock, as do removals except
	 * untrackAccumulatorForMetricCache.
	 */
	private final AccumulatorCache fCache;
	private int fAccumulatorClamp;
	/**
	 * One shared no-op accumulator that getDataAccumulator returns for the null metric. It
	 * implements all the non-deterministic typed interfaces, so every cast made by the typed
	 * helpers succeeds on it.
	 */
	private static final IDataAccumulator kNullDataAccumulator = new NullAccumulatorImpl();
	/**
	 * No-op deterministic accumulator for the null metric. It is created lazily under the factory
	 * lock and then reused by this instance only.
	 */
	private IDeterministicDataAccumulator fNullDeterministicDataAccumulator;
	private NullAccumulatorInvocationHandler fNullAccumulatorInvocationHandler;
	/**
	 * Counter shared by all factory instances; updateRemovalMetricKey increments it and
	 * getRemovalMetricKey reads it.
	 */
	private static int fRemovalMetricKey;
	private static volatile int  metricRemovedCount = 0;
	
	/**
	 * Only stores the collaborators and creates an empty cache; no accumulator exists until a
	 * getter or creator is called.
	 */
	public DataAccumulatorFactory( IDataAccumulatorTracker tracker, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		fTracker = tracker;
		fFeedbackChannel = feedback;
		fStringLocalizer = localizer; 
		fCache = new AccumulatorCache();
		fAccumulatorClamp = -1;
		fNullAccumulatorInvocationHandler = new NullAccumulatorInvocationHandler();
	}
	
	private IDataAccumulatorTracker getDataAccumulatorTracker()
	{
		return fTracker;
	}
	
	private IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedbackChannel;
	}
	
	private IStringLocalizer getStringLocalizer() 
	{
		return fStringLocalizer;
	}	
	
	/**
	 * The typed public wrappers from here on only fix the metric type constant and delegate to a
	 * private helper of the same family. The safeGet* ones turn every failure into a usable
	 * accumulator or an unchecked InternalException.
	 */
	public final IIntegerConstantDataAccumulator safeGetIntegerConstantDataAccumulator( String metricName, int value )
	{
		return safeGetIntegerConstantDataAccumulator( metricName, value, MetricTypes.kIntegerConstant );
	}
	
	/**
	 * Long counterpart of the integer constant wrapper; the value is kept only if this call
	 * creates the accumulator.
	 */
	public final ILongConstantDataAccumulator safeGetLongConstantDataAccumulator( String metricName, long value )
	{
		return safeGetLongConstantDataAccumulator( metricName, value, MetricTypes.kLongConstant );
	}
	
	/**
	 * Same long constant path as safeGetLongConstantDataAccumulator; only the metric type passed
	 * down differs.
	 */
	public final ILongConstantDataAccumulator safeGetTimestampConstantDataAccumulator( String metricName, long value )
	{
		return safeGetLongConstantDataAccumulator( metricName, value, MetricTypes.kLongTimestampConstant );
	}
	
	/**
	 * The string value may be null; the constant helper compares values in a way that accepts
	 * null.
	 */
	public final IStringConstantDataAccumulator safeGetStringConstantDataAccumulator( String metricName, String value )
	{
		return safeGetStringConstantDataAccumulator( metricName, value, MetricTypes.kStringConstant );
	}
	
	/**
	 * The duration wrappers for frontend, backend and business transaction below all share the
	 * integer average helper. Only the type constant differs, and createDataAccumulator later
	 * picks the accumulator class from that type.
	 */
	public final IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator( String metricName )
	{
		return safeGetIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerDuration );
	}
	
	public final IIntegerAverageDataAccumulator safeGetFrontendIntegerAverageDataAccumulator( String metricName )
	{
		return safeGetIntegerAverageDataAccumulator( metricName, MetricTypes.kFrontendIntegerDuration );
	}
	
	public final IIntegerAverageDataAccumulator safeGetBackendIntegerAverageDataAccumulator( String metricName )
	{
		return safeGetIntegerAverageDataAccumulator( metricName, MetricTypes.kBackendIntegerDuration );
	}
	
	public final IIntegerAverageDataAccumulator safeGetBizTrxIntegerAverageDataAccumulator( String metricName )
	{
		return safeGetIntegerAverageDataAccumulator( metricName, MetricTypes.kBizTrxIntegerDuration );
	}
	
	/**
	 * Percentages are backed by an average accumulator, because createDataAccumulator maps
	 * isPercentage to IntegerAverageDataAccumulator just as it does isDuration.
	 */
	public final IIntegerAverageDataAccumulator safeGetIntegerPercentageDataAccumulator( String metricName )
	{
		return safeGetIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerPercentage );
	}

	/**
	 * ORs the caller's base type bits into kIntegerPercentage, so the metric carries both. The
	 * accumulator class is still chosen by createDataAccumulator from the combined type.
	 */
	public final IIntegerAverageDataAccumulator safeGetIntegerPercentageDataAccumulator( String metricName, int baseType )
	{
		return safeGetIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerPercentage | baseType );
	}

	/**
	 * Resolves to the rate helper, whose fallback name on a badly formed metric name is the
	 * integer rate one.
	 */
	public final IIntegerRateDataAccumulator safeGetIntegerRateDataAccumulator( String metricName )
	{
		return safeGetIntegerRateDataAccumulator( metricName, MetricTypes.kIntegerRate );
	}
	
	/**
	 * Safe path for saturation metrics; unlike getIntegerSaturationDataAccumulator it does not
	 * pass name or type errors on to the caller.
	 */
	public final IIntegerSaturationDataAccumulator safeGetIntegerSaturationDataAccumulator( String metricName )
	{
		return safeGetIntegerSaturationDataAccumulator( metricName, MetricTypes.kIntegerSaturation );
	}
	
	/**
	 * The plain fluctuating counter and its frontend, backend and business-transaction variants
	 * share one helper; only the type constant differs.
	 */
	public final IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerFluctuatingCounterDataAccumulator( metricName, MetricTypes.kIntegerFluctuatingCounter );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator safeGetFrontendIntegerFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerFluctuatingCounterDataAccumulator( metricName, MetricTypes.kFrontendIntegerFluctuatingCounter );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerFluctuatingCounterDataAccumulator( metricName, MetricTypes.kBackendIntegerFluctuatingCounter );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator safeGetBizTrxIntegerFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerFluctuatingCounterDataAccumulator( metricName, MetricTypes.kBizTrxIntegerFluctuatingCounter );
	}
	
	/**
	 * The aggregating types go through a separate helper that differs from the fluctuating one
	 * only in its fallback name; the returned interface is the same.
	 */
	public final IIntegerFluctuatingCounterDataAccumulator safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( metricName, MetricTypes.kIntegerAggregatingFluctuatingCounter );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator safeGetFrontendIntegerAggregatingFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( metricName, MetricTypes.kFrontendIntegerAggregatingFluctuatingCounter );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( metricName, MetricTypes.kBackendIntegerAggregatingFluctuatingCounter );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( metricName, MetricTypes.kBizTrxIntegerAggregatingFluctuatingCounter );
	}
	
	/**
	 * Takes the deterministic path. That path builds a DeterministicIntegerDataAccumulator for
	 * integer types and keeps its own null accumulator, because NullAccumulatorImpl does not
	 * implement the deterministic interfaces.
	 */
	public final IDeterministicIntegerDataAccumulator safeGetDeterministicIntegerFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetDeterministicIntegerDataAccumulator( metricName, MetricTypes.kIntegerFluctuatingCounter );
	}
	
	/**
	 * The helper casts the cached accumulator. If the metric already has an accumulator of another
	 * kind, this becomes InternalException instead of a usable object.
	 */
	public final IIntegerMonotonicallyIncreasingCounterDataAccumulator safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator( String metricName )
	{
		return safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kIntegerMonotonicallyIncreasingCounter );
	}
	
	/**
	 * Goes through the two-argument long average helper, which always asks for a unique metric
	 * name.
	 */
	public final ILongAverageDataAccumulator safeGetLongAverageDataAccumulator( String metricName )
	{
		return safeGetLongAverageDataAccumulator( metricName, MetricTypes.kLongDuration );
	}
	
	/**
	 * NON_UNIQUE_NAME_ variants pass requireUniqueName false, so the metric is resolved with
	 * AgentMetric.getAgentMetric instead of getUniqueNameAgentMetric. The rest of the safe path is
	 * unchanged.
	 */
	public final ILongAverageDataAccumulator NON_UNIQUE_NAME_safeGetLongAverageDataAccumulator( String metricName )
	{
		return safeGetLongAverageDataAccumulator( metricName, MetricTypes.kLongDuration, false );
	}
	
	/**
	 * Unique-name form of the long fluctuating counter; the NON_UNIQUE_NAME_ twin below differs
	 * only in that flag.
	 */
	public final ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetLongFluctuatingCounterDataAccumulator( metricName, MetricTypes.kLongFluctuatingCounter );
	}
	
	public final ILongFluctuatingCounterDataAccumulator NON_UNIQUE_NAME_safeGetLongFluctuatingCounterDataAccumulator( String metricName )
	{
		return safeGetLongFluctuatingCounterDataAccumulator( metricName, MetricTypes.kLongFluctuatingCounter, false );
	}
	
	/**
	 * Integer and long monotonic counters use separate helpers and separate accumulator classes;
	 * the long one is LongMonotonicallyIncreasingCounterDataAccumulator.
	 */
	public final ILongMonotonicallyIncreasingCounterDataAccumulator safeGetLongMonotonicallyIncreasingCounterDataAccumulator( String metricName )
	{
		return safeGetLongMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kLongMonotonicallyIncreasingCounter );
	}

	/**
	 * Timestamps reuse the long monotonically increasing counter accumulator, because
	 * createDataAccumulator treats isTimestamp like isMonotonicallyIncreasingCounter.
	 */
	public final ILongMonotonicallyIncreasingCounterDataAccumulator safeGetTimestampDataAccumulator( String metricName )
	{
		return safeGetLongMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kLongTimestamp );
	}
	
	/**
	 * The interval counter wrappers reach LongIntervalCounterDataAccumulator;
	 * createDataAccumulator has no integer interval counter class.
	 */
	public final ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator( String metricName )
	{
		return safeGetLongIntervalCounterDataAccumulator( metricName, MetricTypes.kLongIntervalCounter );
	}
	
	public final ILongIntervalCounterDataAccumulator safeGetFrontendLongIntervalCounterDataAccumulator( String metricName )
	{
		return safeGetLongIntervalCounterDataAccumulator( metricName, MetricTypes.kFrontendLongIntervalCounter );
	}
	
	public final ILongIntervalCounterDataAccumulator safeGetBackendLongIntervalCounterDataAccumulator( String metricName )
	{
		return safeGetLongIntervalCounterDataAccumulator( metricName, MetricTypes.kBackendLongIntervalCounter );
	}
	
	public final ILongIntervalCounterDataAccumulator safeGetBizTrxLongIntervalCounterDataAccumulator( String metricName )
	{
		return safeGetLongIntervalCounterDataAccumulator( metricName, MetricTypes.kBizTrxLongIntervalCounter );
	}
	
	/**
	 * Uses the three-argument interval helper with requireUniqueName false; the other interval
	 * wrappers use the two-argument one.
	 */
	public final ILongIntervalCounterDataAccumulator NON_UNIQUE_NAME_safeGetLongIntervalCounterDataAccumulator( String metricName )
	{
		return safeGetLongIntervalCounterDataAccumulator( metricName, MetricTypes.kLongIntervalCounter, false );
	}
	
	/**
	 * Three-argument form used by the NON_UNIQUE_NAME_ wrapper; the two-argument overload further
	 * down always requires a unique name.
	 */
	private ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator( String metricName, int metricType, boolean requireUniqueName )
	{
		try
		{
			// The third argument is the name used instead of metricName once metricName is
			// rejected as badly formed.
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric", requireUniqueName );
			// A ClassCastException here means the cache already holds an accumulator of another
			// kind for this metric; it is rethrown as the unchecked InternalException.
			return (ILongIntervalCounterDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * The variants for system log, thrown exceptions and caught exceptions share the string-event
	 * helper. Each yields a StringEveryEventDataAccumulator, because createDataAccumulator maps
	 * every non-constant string type to that class.
	 */
	public final IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator( String metricName )
	{
		return safeGetStringEveryEventDataAccumulator( metricName, MetricTypes.kStringIndividualEvents );
	}
	
	public final IStringEveryEventDataAccumulator safeGetSystemLogDataAccumulator( String metricName )
	{
		return safeGetStringEveryEventDataAccumulator( metricName, MetricTypes.kStringSystemLog );
	}
	
	public final IStringEveryEventDataAccumulator safeGetThrownExceptionDataAccumulator( String metricName )
	{
		return safeGetStringEveryEventDataAccumulator( metricName, MetricTypes.kStringThrownException );
	}
	
	public final IStringEveryEventDataAccumulator safeGetCaughtExceptionDataAccumulator( String metricName )
	{
		return safeGetStringEveryEventDataAccumulator( metricName, MetricTypes.kStringCaughtException );
	}
	
	/**
	 * The get* family passes BadlyFormedNameException and ConflictingTypesException on to the
	 * caller instead of renaming. It returns an existing accumulator when there is one, and for
	 * constants it throws if the requested value differs from the stored one.
	 */
	public final IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator( String metricName, int value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		ConstantValueCannotChangeException
	{
		return getIntegerConstantDataAccumulator( metricName, value, MetricTypes.kIntegerConstant );
	}
	
	public final ILongConstantDataAccumulator getLongConstantDataAccumulator( String metricName, long value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		ConstantValueCannotChangeException
	{
		return getLongConstantDataAccumulator( metricName, value, MetricTypes.kLongConstant );		
	}
	
	/**
	 * Timestamp flavour of the long constant getter; a stored value different from the requested
	 * one raises ConstantValueCannotChangeException.
	 */
	public final ILongConstantDataAccumulator getTimestampConstantDataAccumulator( String metricName, long value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		ConstantValueCannotChangeException
	{
		return getLongConstantDataAccumulator( metricName, value, MetricTypes.kLongTimestampConstant );		
	}
	
	public final IStringConstantDataAccumulator getStringConstantDataAccumulator( String metricName, String value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		ConstantValueCannotChangeException
	{
		return getStringConstantDataAccumulator( metricName, value, MetricTypes.kStringConstant );
	}
	
	/**
	 * Average accumulator for the duration type. A name already used with another type surfaces as
	 * ConflictingTypesException rather than a suffixed name.
	 */
	public final IIntegerAverageDataAccumulator getIntegerAverageDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerDuration );
	}
	
	public final IIntegerAverageDataAccumulator getIntegerPercentageDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerPercentage );
	}
	
	/**
	 * Rate accumulator through the get* helper; with duplicates allowed, repeated calls return the
	 * same cached instance.
	 */
	public final IIntegerRateDataAccumulator getIntegerRateDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getIntegerRateDataAccumulator( metricName, MetricTypes.kIntegerRate );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator getIntegerFluctuatingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getIntegerFluctuatingCounterDataAccumulator( metricName, MetricTypes.kIntegerFluctuatingCounter );
	}
	
	/**
	 * Deterministic variant of the get family; it goes through getDeterministicDataAccumulator
	 * with duplicates allowed.
	 */
	public final IDeterministicIntegerDataAccumulator getDeterministicIntegerFluctuatingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getDeterministicIntegerDataAccumulator( metricName, MetricTypes.kIntegerFluctuatingCounter );
	}
	
	public final IIntegerMonotonicallyIncreasingCounterDataAccumulator getIntegerMonotonicallyIncreasingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getIntegerMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kIntegerMonotonicallyIncreasingCounter );
	}

	/**
	 * Long duration through the get* helper; unlike the safe path there is no non-unique-name
	 * variant in this family.
	 */
	public final ILongAverageDataAccumulator getLongAverageDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getLongAverageDataAccumulator( metricName, MetricTypes.kLongDuration );
	}	
	
	public final ILongFluctuatingCounterDataAccumulator getLongFluctuatingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getLongFluctuatingCounterDataAccumulator( metricName, MetricTypes.kLongFluctuatingCounter );
	}	
	
	public final ILongMonotonicallyIncreasingCounterDataAccumulator getLongMonotonicallyIncreasingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getLongMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kLongMonotonicallyIncreasingCounter );
	}

	/**
	 * Calls the one-argument getDataAccumulator, which allows duplicates, so the declared
	 * AccumulatorAlreadyExistsException is not raised on this path.
	 */
	public final IIntegerSaturationDataAccumulator getIntegerSaturationDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, MetricTypes.kIntegerSaturation );
			return (IIntegerSaturationDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	public final ILongMonotonicallyIncreasingCounterDataAccumulator getTimestampDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getLongMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kLongTimestamp );
	}

	/**
	 * Interval counter through the get* helper; a bad name goes to the caller instead of the
	 * fallback name.
	 */
	public final ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getLongIntervalCounterDataAccumulator( metricName, MetricTypes.kLongIntervalCounter );
	}
	
	/**
	 * The string-event getters below share one helper; only the type constant differs.
	 */
	public final IStringEveryEventDataAccumulator getStringEveryEventDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getStringEveryEventDataAccumulator( metricName, MetricTypes.kStringIndividualEvents );
	}
	
	public final IStringEveryEventDataAccumulator getSystemLogDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getStringEveryEventDataAccumulator( metricName, MetricTypes.kStringSystemLog );
	}
	
	public final IStringEveryEventDataAccumulator getThrownExceptionDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getStringEveryEventDataAccumulator( metricName, MetricTypes.kStringThrownException );
	}
	
	public final IStringEveryEventDataAccumulator getCaughtExceptionDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		return getStringEveryEventDataAccumulator( metricName, MetricTypes.kStringCaughtException );
	}
	
	/**
	 * The create* family fails with AccumulatorAlreadyExistsException when this factory already
	 * caches an accumulator for the metric, so each name can be created once until it is removed.
	 */
	public final IIntegerConstantDataAccumulator createIntegerConstantDataAccumulator( String metricName, int value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		AccumulatorAlreadyExistsException 
	{
		return createIntegerConstantDataAccumulator( metricName, value, MetricTypes.kIntegerConstant );
	}
	
	public final ILongConstantDataAccumulator createLongConstantDataAccumulator( String metricName, long value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		AccumulatorAlreadyExistsException 
	{
		return createLongConstantDataAccumulator( metricName, value, MetricTypes.kLongConstant );		
	}
	
	/**
	 * Creates a long constant registered with the timestamp constant type; the initial value is
	 * fixed at creation.
	 */
	public final ILongConstantDataAccumulator createTimestampConstantDataAccumulator( String metricName, long value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		AccumulatorAlreadyExistsException 
	{
		return createLongConstantDataAccumulator( metricName, value, MetricTypes.kLongTimestampConstant );		
	}
	
	public final IStringConstantDataAccumulator createStringConstantDataAccumulator( String metricName, String value )
		throws BadlyFormedNameException, ConflictingTypesException, 
		AccumulatorAlreadyExistsException 
	{
		return createStringConstantDataAccumulator( metricName, value, MetricTypes.kStringConstant );
	}
	
	/**
	 * Creation of duration and percentage accumulators shares one helper, as on the safe and get
	 * paths.
	 */
	public final IIntegerAverageDataAccumulator createIntegerAverageDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		return createIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerDuration );
	}
	
	public final IIntegerAverageDataAccumulator createIntegerPercentageDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException 
	{
		return createIntegerAverageDataAccumulator( metricName, MetricTypes.kIntegerPercentage );
	}
	
	public final IIntegerRateDataAccumulator createIntegerRateDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		return createIntegerRateDataAccumulator( metricName, MetricTypes.kIntegerRate );
	}
	
	public final IIntegerFluctuatingCounterDataAccumulator createIntegerFluctuatingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createIntegerFluctuatingCounterDataAccumulator( metricName, MetricTypes.kIntegerFluctuatingCounter );
	}

	/**
	 * Deterministic creation goes through getDeterministicDataAccumulator with duplicates
	 * disallowed.
	 */
	public final IDeterministicIntegerDataAccumulator createDeterministicIntegerFluctuatingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createDeterministicIntegerDataAccumulator( metricName, MetricTypes.kIntegerFluctuatingCounter );
	}
	
	public final IIntegerMonotonicallyIncreasingCounterDataAccumulator createIntegerMonotonicallyIncreasingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createIntegerMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kIntegerMonotonicallyIncreasingCounter );
	}

	/**
	 * Passes allowDuplicates false, so a second call for the same metric throws
	 * AccumulatorAlreadyExistsException.
	 */
	public final IIntegerSaturationDataAccumulator createIntegerSaturationDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, MetricTypes.kIntegerSaturation );
			return (IIntegerSaturationDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	public final ILongAverageDataAccumulator createLongAverageDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		return createLongAverageDataAccumulator( metricName, MetricTypes.kLongDuration );
	}	

	public final ILongFluctuatingCounterDataAccumulator createLongFluctuatingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		return createLongFluctuatingCounterDataAccumulator( metricName, MetricTypes.kLongFluctuatingCounter );
	}	
	
	public final ILongMonotonicallyIncreasingCounterDataAccumulator createLongMonotonicallyIncreasingCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		return createLongMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kLongMonotonicallyIncreasingCounter );
	}

	/**
	 * Timestamp creation reuses the long monotonic counter helper with the kLongTimestamp type.
	 */
	public final ILongMonotonicallyIncreasingCounterDataAccumulator createTimestampDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		return createLongMonotonicallyIncreasingCounterDataAccumulator( metricName, MetricTypes.kLongTimestamp );
	}
	
	public final ILongIntervalCounterDataAccumulator createLongIntervalCounterDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createLongIntervalCounterDataAccumulator( metricName, MetricTypes.kLongIntervalCounter );
	}
	
	/**
	 * The string-event creators below differ only in the type constant handed to the shared
	 * helper.
	 */
	public final IStringEveryEventDataAccumulator createStringEveryEventDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createStringEveryEventDataAccumulator( metricName, MetricTypes.kStringIndividualEvents );
	}
	
	public final IStringEveryEventDataAccumulator createSystemLogDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createStringEveryEventDataAccumulator( metricName, MetricTypes.kStringSystemLog );
	}
	
	public final IStringEveryEventDataAccumulator createThrownExceptionDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createStringEveryEventDataAccumulator( metricName, MetricTypes.kStringThrownException );
	}
	
	public final IStringEveryEventDataAccumulator createCaughtExceptionDataAccumulator( String metricName )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException 
	{
		return createStringEveryEventDataAccumulator( metricName, MetricTypes.kStringCaughtException );
	}	
	
	/**
	 * Removes the named metric through AgentMetric.removeAgentMetric, then drops and untracks its
	 * accumulator. A name error or a missing metric propagates before the cache is touched.
	 */
	public final void removeMetric( String fullMetricName ) 
		throws BadlyFormedNameException, MetricNotFoundException
	{
		AgentMetric metric = AgentMetric.removeAgentMetric( fullMetricName );
		untrackAccumulatorForMetric( metric );
	}
	
	/**
	 * Removes the metric itself, then its accumulator. The accumulator is marked removed, so
	 * cached references to it on other threads are dropped on their next lookup.
	 */
	public final void removeMetric( AgentMetric metric ) 
	{
		metric.remove();
		untrackAccumulatorForMetric( metric );
	}
    
    /**
     * Removes the metric but only the cache entry for its accumulator: unlike removeMetric, the
     * tracker is not told and the accumulator is not marked removed.
     */
    public final void removeMetricCache( AgentMetric metric ){
    	metric.remove();
    	untrackAccumulatorForMetricCache( metric );
	}
    
    /**
     * Finds the metric through the accumulator and removes only the accumulator; the metric itself
     * stays registered.
     */
    public final void removeDataAccumulator( IDataAccumulator accumulator ){
    	untrackAccumulatorForMetric( accumulator.IDataAccumulator_getMetric() );
    }
	
	/**
	 * Resolves the name with fallback and conflict renaming, then delegates to the metric-level
	 * safe getter, which logs a value change rather than throwing.
	 */
	private IIntegerConstantDataAccumulator safeGetIntegerConstantDataAccumulator( String metricName, int value, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an integer constant metric" );
			return safeGetIntegerConstantDataAccumulator( metric, value );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Long twin of the integer constant safe helper: same renaming, same log-only handling of a
	 * changed value.
	 */
	private ILongConstantDataAccumulator safeGetLongConstantDataAccumulator( String metricName, long value, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a long constant metric" );
			return safeGetLongConstantDataAccumulator( metric, value );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * String twin of the constant safe helpers; the fallback name refers to string constants.
	 */
	private IStringConstantDataAccumulator safeGetStringConstantDataAccumulator( String metricName, String value, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a string constant metric" );
			return safeGetStringConstantDataAccumulator( metric, value );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Uses the one-argument deterministic lookup, which allows duplicates, so an existing
	 * accumulator is simply returned.
	 */
	private IDeterministicIntegerDataAccumulator safeGetDeterministicIntegerDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a deterministic integer metric" );
				return (IDeterministicIntegerDataAccumulator)getDeterministicDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	
	/**
	 * Shared by the wrappers for duration, frontend, backend, business transaction and percentage.
	 * The fallback name mentions durations whichever of these types is asked for.
	 */
	private IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an integer duration metric" );
			return (IIntegerAverageDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	private IIntegerRateDataAccumulator safeGetIntegerRateDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an integer rate metric" );
			return (IIntegerRateDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}

	/**
	 * Safe saturation helper; it reaches IntegerSaturationDataAccumulator through
	 * createDataAccumulator on first use.
	 */
	private IIntegerSaturationDataAccumulator safeGetIntegerSaturationDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an integer saturation metric" );
			return (IIntegerSaturationDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * The result is held in a local before the cast, but the effect is the same as the other
	 * helpers: a wrong cached kind becomes InternalException.
	 */
	private IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric" );
			IDataAccumulator result = getDataAccumulator( metric );
			return (IIntegerFluctuatingCounterDataAccumulator)result;
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	/**
	 * Same body as the fluctuating helper above except for the fallback name used after a badly
	 * formed metric name.
	 */
	private IIntegerFluctuatingCounterDataAccumulator safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric" );
			IDataAccumulator result = getDataAccumulator( metric );
			return (IIntegerFluctuatingCounterDataAccumulator)result;
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Both the integer monotonic counter and its cast go through the shared getDataAccumulator;
	 * the fallback name is specific to this kind.
	 */
	private IIntegerMonotonicallyIncreasingCounterDataAccumulator safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for an integer monotonically increasing counter metric" );
			return (IIntegerMonotonicallyIncreasingCounterDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Two-argument form; it always asks for a unique metric name.
	 */
	private ILongAverageDataAccumulator safeGetLongAverageDataAccumulator( String metricName, int metricType )
	{
		return safeGetLongAverageDataAccumulator( metricName, metricType, true );
	}
	
	/**
	 * Shared by the unique and non-unique long duration wrappers; requireUniqueName selects the
	 * AgentMetric lookup in getMetricOfType.
	 */
	private ILongAverageDataAccumulator safeGetLongAverageDataAccumulator( String metricName, int metricType, boolean requireUniqueName )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a long duration metric", requireUniqueName );
			return (ILongAverageDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}

	
	/**
	 * Two-argument form; it always asks for a unique metric name.
	 */
	private ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator( String metricName, int metricType )
	{
		return safeGetLongFluctuatingCounterDataAccumulator( metricName, metricType, true );
	}
	
	private ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator( String metricName, int metricType, boolean requireUniqueName )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a long fluctuating counter metric", requireUniqueName );
			return (ILongFluctuatingCounterDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	
	
	/**
	 * Serves both the monotonic counter and the timestamp wrappers; the fallback name is the same
	 * for both.
	 */
	private ILongMonotonicallyIncreasingCounterDataAccumulator safeGetLongMonotonicallyIncreasingCounterDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a long monotonically increasing counter metric" );
			return (ILongMonotonicallyIncreasingCounterDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Two-argument interval helper; it passes no uniqueness flag, so the four-argument
	 * safeGetMetricOfType overload defaults it to true.
	 */
	private ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric" );
			return (ILongIntervalCounterDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	
	
	/**
	 * One fallback name serves all four string-event types.
	 */
	private IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator( String metricName, int metricType )
	{
		try
		{
			AgentMetric metric = safeGetMetricOfType( metricName, metricType, "Invalid Names:Invalid name given for a string metric" );
			return (IStringEveryEventDataAccumulator)getDataAccumulator( metric );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Duplicates are allowed and the three-argument overload sets shouldThrow. So an existing
	 * accumulator is returned, but a different requested value raises
	 * ConstantValueCannotChangeException.
	 */
	private IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator( String metricName, int value, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   ConstantValueCannotChangeException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return getIntegerConstantDataAccumulator( metric, value, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Long version of the get* constant helper, with the same flags and the same exceptions.
	 */
	private ILongConstantDataAccumulator getLongConstantDataAccumulator( String metricName, long value, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   ConstantValueCannotChangeException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return getLongConstantDataAccumulator( metric, value, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * String version of the get* constant helper; the comparison of the values accepts null.
	 */
	private IStringConstantDataAccumulator getStringConstantDataAccumulator( String metricName, String value, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   ConstantValueCannotChangeException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return getStringConstantDataAccumulator( metric, value, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * get* deterministic helper; it allows duplicates, so the caught
	 * AccumulatorAlreadyExistsException cannot arise.
	 */
	private IDeterministicIntegerDataAccumulator getDeterministicIntegerDataAccumulator( String metricName, int metricType )
	throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IDeterministicIntegerDataAccumulator)getDeterministicDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Every private get* helper passes allowDuplicates true. AccumulatorAlreadyExistsException is
	 * caught only because the callee declares it, and it is rethrown unchecked.
	 */
	private IIntegerAverageDataAccumulator getIntegerAverageDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerAverageDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	
	
	/**
	 * Same shape as the average helper; the metric is fetched without any rename or fallback.
	 */
	private IIntegerRateDataAccumulator getIntegerRateDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerRateDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	private IIntegerFluctuatingCounterDataAccumulator getIntegerFluctuatingCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerFluctuatingCounterDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * The requested type goes to getUniqueNameAgentMetric unchanged, so a type conflict reaches
	 * the caller.
	 */
	private IIntegerMonotonicallyIncreasingCounterDataAccumulator getIntegerMonotonicallyIncreasingCounterDataAccumulator( String metricName, int metricType )
	throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerMonotonicallyIncreasingCounterDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	private ILongAverageDataAccumulator getLongAverageDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongAverageDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	

	private ILongFluctuatingCounterDataAccumulator getLongFluctuatingCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongFluctuatingCounterDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	

	private ILongMonotonicallyIncreasingCounterDataAccumulator getLongMonotonicallyIncreasingCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongMonotonicallyIncreasingCounterDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	

	
	/**
	 * The interval counter get* helper shares the unrenamed metric lookup of the other get*
	 * helpers.
	 */
	private ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongIntervalCounterDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	
	
	private IStringEveryEventDataAccumulator getStringEveryEventDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException 
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IStringEveryEventDataAccumulator)getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Passes allowDuplicates false with shouldThrow true, so an existing accumulator is rejected
	 * before its value is compared. A fresh one was built with the given value, so the value check
	 * passes.
	 */
	private IIntegerConstantDataAccumulator createIntegerConstantDataAccumulator( String metricName, int value, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return getIntegerConstantDataAccumulator( metric, value, false );
		}
		catch ( ConstantValueCannotChangeException cvcce )
		{
			// cannot happen: a newly created accumulator holds the requested value
			throw new InternalException( cvcce );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Long version of the constant creator; the same two checks in the same order.
	 */
	private ILongConstantDataAccumulator createLongConstantDataAccumulator( String metricName, long value, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return getLongConstantDataAccumulator( metric, value, false );
		}
		catch ( ConstantValueCannotChangeException cvcce )
		{
			// cannot happen: a newly created accumulator holds the requested value
			throw new InternalException( cvcce );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	

	/**
	 * String version of the constant creator; the new accumulator stores the value, which may be
	 * null.
	 */
	private IStringConstantDataAccumulator createStringConstantDataAccumulator( String metricName, String value, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return getStringConstantDataAccumulator( metric, value, false );
		}
		catch ( ConstantValueCannotChangeException cvcce )
		{
			// cannot happen: a newly created accumulator holds the requested value
			throw new InternalException( cvcce );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * The deterministic creator passes allowDuplicates false to getDeterministicDataAccumulator.
	 */
	private IDeterministicIntegerDataAccumulator createDeterministicIntegerDataAccumulator( String metricName, int metricType )
	throws BadlyFormedNameException, ConflictingTypesException,
		   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IDeterministicIntegerDataAccumulator)getDeterministicDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Creators with allowDuplicates false let AccumulatorAlreadyExistsException reach the caller
	 * instead of catching it.
	 */
	private IIntegerAverageDataAccumulator createIntegerAverageDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerAverageDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * A cached accumulator for the metric makes this throw even if its kind matches.
	 */
	private IIntegerRateDataAccumulator createIntegerRateDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerRateDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}	
	
	/**
	 * Type errors from the metric lookup propagate unchanged; only a wrong cached kind becomes
	 * InternalException.
	 */
	private IIntegerFluctuatingCounterDataAccumulator createIntegerFluctuatingCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException, 
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerFluctuatingCounterDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	private IIntegerMonotonicallyIncreasingCounterDataAccumulator createIntegerMonotonicallyIncreasingCounterDataAccumulator( String metricName, int metricType )
	throws BadlyFormedNameException, ConflictingTypesException,
		   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IIntegerMonotonicallyIncreasingCounterDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Long duration creator; it always asks for a unique metric name, since getMetricOfType with
	 * two arguments does.
	 */
	private ILongAverageDataAccumulator createLongAverageDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongAverageDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}

	private ILongFluctuatingCounterDataAccumulator createLongFluctuatingCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongFluctuatingCounterDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	/**
	 * Shared by the long monotonic counter and timestamp creators.
	 */
	private ILongMonotonicallyIncreasingCounterDataAccumulator createLongMonotonicallyIncreasingCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongMonotonicallyIncreasingCounterDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	private ILongIntervalCounterDataAccumulator createLongIntervalCounterDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (ILongIntervalCounterDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
			
	/**
	 * One creator serves all four string-event types.
	 */
	private IStringEveryEventDataAccumulator createStringEveryEventDataAccumulator( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException,
			   AccumulatorAlreadyExistsException
	{
		try
		{
			AgentMetric metric = getMetricOfType( metricName, metricType );
			return (IStringEveryEventDataAccumulator)getDataAccumulator( metric, false );
		}
		catch ( ClassCastException cce )
		{
			// the accumulator found does not have the requested type
			throw new InternalException( cce );
		}
	}
	
	/**
	 * Flags are allowDuplicates true, shouldLog true and shouldThrow false: an existing
	 * accumulator is reused and a value mismatch is only logged, so neither caught exception can
	 * arise.
	 */
	private IIntegerConstantDataAccumulator safeGetIntegerConstantDataAccumulator( AgentMetric metric, int value )
	{
		try
		{
			return getIntegerConstantDataAccumulator( metric, value, true, true, false );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed and nothing is thrown
			throw new InternalException( aaee );
		}
		catch ( ConstantValueCannotChangeException cvcce )
		{
			// cannot happen: a changed value is only logged
			throw new InternalException( cvcce );
		}
	}	
		
	/**
	 * Default flags for get* and create*: no logging, and throwing both on duplicates (when they
	 * are not allowed) and on a changed value.
	 */
	private IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator( AgentMetric metric, int value, boolean allowDuplicates )
		throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException 
	{
		return getIntegerConstantDataAccumulator( metric, value, allowDuplicates, false, true );
	}

	/**
	 * Looks up without the lock first, then checks again under the factory lock before creating,
	 * so two threads asking for the same new metric end up with one accumulator. Duplicates are
	 * rejected only when shouldThrow is set and allowDuplicates is not. The value check runs on
	 * every path, new or existing, and the stored value always wins.
	 */
	private IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator( AgentMetric metric, int value, boolean allowDuplicates, boolean shouldLog, boolean shouldThrow )
		throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException 
	{
		// The cast throws ClassCastException if a non-constant accumulator is cached for this
		// metric; the callers that take a string name turn that into InternalException.
		IIntegerConstantDataAccumulator accumulator = 
			(IIntegerConstantDataAccumulator)lookupAccumulator( metric );
			
		if ( accumulator == null )
		{ 
			boolean created = false;
			// Creation and tracking happen under one lock, so no other thread can see the metric
			// cached before the tracker has been told.
			synchronized ( this )
			{
				// see if somebody else created the accumulator since
				// the initial check for it and before taking 
				// control of the synchronized block 
				accumulator = (IIntegerConstantDataAccumulator)lookupAccumulator( metric );
				if ( accumulator == null )
				{
					// The initial value is fixed here; later calls can only compare against it.
					accumulator = new IntegerConstantDataAccumulator( metric, value );
					created = true;
				}
				else
				{				// Somebody preempted this thread and constructed the accumulator:
					if ( shouldThrow && ! allowDuplicates )
					{
						// this situation is an error
						throwAccumulatorAlreadyExistsExceptionForMetric( metric );
					}
				}
				
				if ( created )
				{
					trackAccumulatorForMetric( metric, accumulator );
				}
			}
		}
		else
		{
			// accumulator was found
			if ( shouldThrow && ! allowDuplicates )
			{
				// an error condition
				throwAccumulatorAlreadyExistsExceptionForMetric( metric );
			}
			// else OK
		}	

		// Worked case: existing 5, requested 7. On the safe path the log gets "5" and "7" and the
		// accumulator still holding 5 is returned. On get* the exception text carries Existing=5
		// Requested=7.
		int existingValue = accumulator.IIntegerConstantDataAccumulator_getIntegerValue();
		if ( existingValue != value )
		{
			if ( shouldLog )
			{
				logConstantValueChangeAttempt( metric.getAttributeName(), String.valueOf( existingValue ), String.valueOf( value ) );
			}
			if ( shouldThrow )
			{
				throwConstantValueCannotChangeExceptionForMetric( metric, String.valueOf( existingValue ), String.valueOf( value ) );
			}
			
			// else OK (change request ignored)
		}
		
		return accumulator;
	}

	private ILongConstantDataAccumulator safeGetLongConstantDataAccumulator( AgentMetric metric, long value )
	{
		try
		{
			return getLongConstantDataAccumulator( metric, value, true, true, false );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed and nothing is thrown
			throw new InternalException( aaee );
		}
		catch ( ConstantValueCannotChangeException cvcce )
		{
			// cannot happen: a changed value is only logged
			throw new InternalException( cvcce );
		}
	}	
		
	private ILongConstantDataAccumulator getLongConstantDataAccumulator( AgentMetric metric, long value, boolean allowDuplicates )
		throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException 
	{
		return getLongConstantDataAccumulator( metric, value, allowDuplicates, false, true );
	}

	/**
	 * Long twin of the five-argument integer helper, with the same locking, duplicate rule and
	 * value check.
	 */
	private ILongConstantDataAccumulator getLongConstantDataAccumulator( AgentMetric metric, long value, boolean allowDuplicates, boolean shouldLog, boolean shouldThrow )
		throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException 
	{
		ILongConstantDataAccumulator accumulator = 
			(ILongConstantDataAccumulator)lookupAccumulator( metric );
			
		if ( accumulator == null )
		{ 
			boolean created = false;
			synchronized ( this )
			{
				// see if somebody else created the accumulator since
				// the initial check for it and before taking 
				// control of the synchronized block 
				accumulator = (ILongConstantDataAccumulator)lookupAccumulator( metric );
				if ( accumulator == null )
				{
					accumulator = new LongConstantDataAccumulator( metric, value );
					created = true;
				}
				else 
				{
					if ( shouldThrow && ! allowDuplicates )
					{
						// this situation is an error
						throwAccumulatorAlreadyExistsExceptionForMetric( metric );
					}
				}
				
				if ( created )
				{
					trackAccumulatorForMetric( metric, accumulator );
				}
			}
		}
		else
		{
			// accumulator was found
			if ( shouldThrow && ! allowDuplicates )
			{
				// an error condition
				throwAccumulatorAlreadyExistsExceptionForMetric( metric );
			}
			// else OK
		}	

		// The values are compared as primitive longs and turned into decimal text only for the log
		// and the exception message.
		long existingValue = accumulator.ILongConstantDataAccumulator_getLongValue();
		if ( existingValue != value )
		{
			if ( shouldLog )
			{
				logConstantValueChangeAttempt( metric.getAttributeName(), String.valueOf( existingValue ), String.valueOf( value ) );
			}
			if ( shouldThrow )
			{
				throwConstantValueCannotChangeExceptionForMetric( metric, String.valueOf( existingValue ), String.valueOf( value ) );
			}
			
			// else OK (change request ignored)
		}
		
		return accumulator;
	}

	private IStringConstantDataAccumulator safeGetStringConstantDataAccumulator( AgentMetric metric, String value )
	{
		try
		{
			return getStringConstantDataAccumulator( metric, value, true, true, false );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed and nothing is thrown
			throw new InternalException( aaee );
		}
		catch ( ConstantValueCannotChangeException cvcce )
		{
			// cannot happen: a changed value is only logged
			throw new InternalException( cvcce );
		}
	}	
		
	private IStringConstantDataAccumulator getStringConstantDataAccumulator( AgentMetric metric, String value, boolean allowDuplicates )
		throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException 
	{
		return getStringConstantDataAccumulator( metric, value, allowDuplicates, false, true );
	}

	/**
	 * String twin of the five-argument helper; the stored and requested values may each be null.
	 */
	private IStringConstantDataAccumulator getStringConstantDataAccumulator( AgentMetric metric, String value, boolean allowDuplicates, boolean shouldLog, boolean shouldThrow )
		throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException 
	{
		IStringConstantDataAccumulator accumulator = 
			(IStringConstantDataAccumulator)lookupAccumulator( metric );
			
		if ( accumulator == null )
		{ 
			boolean created = false;
			synchronized ( this )
			{
				// see if somebody else created the accumulator since
				// the initial check for it and before taking 
				// control of the synchronized block 
				accumulator = (IStringConstantDataAccumulator)lookupAccumulator( metric );
				if ( accumulator == null )
				{
					accumulator = new StringConstantDataAccumulator( metric, value );
					created = true;
				}
				else 
				{
					if ( shouldThrow && ! allowDuplicates )
					{
						// this situation is an error
						throwAccumulatorAlreadyExistsExceptionForMetric( metric );
					}
				}
				
				if ( created )
				{
					trackAccumulatorForMetric( metric, accumulator );
				}
			}
		}
		else
		{
			// accumulator was found
			if ( shouldThrow && ! allowDuplicates )
			{
				// an error condition
				throwAccumulatorAlreadyExistsExceptionForMetric( metric );
			}
			// else OK
		}	

		String existingValue = accumulator.IStringConstantDataAccumulator_getStringValue();
		// Either value may be null, so the comparison goes through StringUtils.nullHandlingEquals;
		// a null value is passed as it is to the log or to the exception.
		if ( ! StringUtils.nullHandlingEquals( existingValue, value ) )
		{
			if ( shouldLog )
			{
				logConstantValueChangeAttempt( metric.getAttributeName(), existingValue, value );
			}
			if ( shouldThrow )
			{
				throwConstantValueCannotChangeExceptionForMetric( metric, existingValue, value );
			}
			
			// else OK (change request ignored)
		}
		
		return accumulator;
	}
	
	/**
	 * Allows duplicates, so the caught exception cannot arise.
	 */
	private IDeterministicDataAccumulator getDeterministicDataAccumulator( AgentMetric metric )
	{
		try
		{
			return getDeterministicDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
	}
	
    /**
     * Same double-checked pattern as getDataAccumulator, but the null metric is handled inside the
     * lock. It gets this factory's lazily made NullDeterministicAccumulatorImpl, which is neither
     * cached nor tracked because created stays false.
     */
    private IDeterministicDataAccumulator getDeterministicDataAccumulator( AgentMetric metric, boolean allowDuplicates ) 
    	throws AccumulatorAlreadyExistsException 
    	{
		IDataAccumulator accumulator = lookupAccumulator( metric );
		
		if ( accumulator == null )
		{ 
			boolean created = false;
			synchronized ( this )
			{
				// see if somebody else created the accumulator since
				// the initial check for it and before taking 
				// control of the synchronized block 
				accumulator = lookupAccumulator( metric );
				if ( accumulator == null )
				{
					// An identity comparison: only the shared kNullAgentMetric instance takes the
					// no-op branch.
					if ( metric != AgentMetric.kNullAgentMetric )
					{
						accumulator = createDeterministicDataAccumulator( metric );
						created = true;
					}
					else
					{
						// Lazy creation is guarded by the factory lock, so at most one null
						// deterministic accumulator is made per factory.
						if ( fNullDeterministicDataAccumulator == null )
						{
							fNullDeterministicDataAccumulator = getNullDeterministicAccumulator();  
						}
						accumulator = fNullDeterministicDataAccumulator;
					}
				}
				else if ( ! allowDuplicates )
				{
					// somebody was waiting for the lock and did the
					// creation, so this is a duplicate
					throwAccumulatorAlreadyExistsExceptionForMetric( metric );
				}
				
				Assertion.wilyAssert( false );
				if ( created )
				{
					trackAccumulatorForMetric( metric, accumulator );
				}
			}
		}
		
		// The cast succeeds for the null branch and for a DeterministicIntegerDataAccumulator; a
		// non-deterministic accumulator cached for the same metric makes it throw
		// ClassCastException.
		return (IDeterministicDataAccumulator)accumulator;
    }

	/**
	 * Overload used by the safe and get* paths; duplicates are always allowed here.
	 */
	private IDataAccumulator getDataAccumulator( AgentMetric metric )
	{
		try
		{
			return getDataAccumulator( metric, true );
		}
		catch ( AccumulatorAlreadyExistsException aaee )
		{
			// cannot happen: duplicates are allowed
			throw new InternalException( aaee );
		}
	}
	
	/**
	 * The null metric short-circuits to the shared no-op accumulator before the cache is touched,
	 * so it is never cached or tracked. An accumulator found without the lock is rejected at once
	 * when duplicates are not allowed; otherwise creation follows the double-checked pattern.
	 */
	private IDataAccumulator getDataAccumulator( AgentMetric metric, boolean allowDuplicates ) 
		throws AccumulatorAlreadyExistsException 
	{
		if ( metric == AgentMetric.kNullAgentMetric )
		{
			return kNullDataAccumulator;
		}
		IDataAccumulator accumulator = lookupAccumulator( metric );
		if (accumulator != null && !allowDuplicates){
			throwAccumulatorAlreadyExistsExceptionForMetric( metric );
		}
		if ( accumulator == null )
		{ 
			boolean created = false;
			// The second lookup under the lock closes the window between the unlocked lookup and
			// creation; without it two threads could each build and track an accumulator for one
			// metric.
			synchronized ( this )
			{
				// see if somebody else created the accumulator since
				// the initial check for it and before taking 
				// control of the synchronized block 
				accumulator = lookupAccumulator( metric );
				if ( accumulator == null )
				{
					accumulator = createDataAccumulator( metric );
					created = true;
				}
				else if ( ! allowDuplicates )
				{
					// somebody was waiting for the lock and did the
					// creation, so this is a duplicate
					throwAccumulatorAlreadyExistsExceptionForMetric( metric );
				}
				
				Assertion.wilyAssert( false );
				if ( created )
				{
					trackAccumulatorForMetric( metric, accumulator );
				}
			}
		}
		
		return accumulator;
	}
	
	/**
	 * Picks the accumulator class from the metric type flags: a constant is rejected, then string,
	 * integer and long are each split by kind. Worked case: long with interval counter yields
	 * LongIntervalCounterDataAccumulator, while integer with only interval counter matches no
	 * integer branch and throws InternalException.
	 */
	private static IDataAccumulator createDataAccumulator( AgentMetric metric )
	{
		IDataAccumulator accumulator = null;
		TypeInquisitor typeInfo = new TypeInquisitor( metric.getAttributeType() );
		// Constants never come here because their accumulators need an initial value; the constant
		// getters build them directly.
		if ( typeInfo.isConstant() )
		{ 
			// constants are created by the constant-specific methods only
			throw new InternalException( "unsupported constant types in createDataAccumulator" );
		}
		else 
		if ( typeInfo.isString() )
		{
			accumulator = new StringEveryEventDataAccumulator( metric );
		}
		else if ( typeInfo.isInteger() )
		{
			// Order matters when several flags are set: a monotonic or timestamp flag wins over
			// fluctuating, which wins over duration or percentage, then rate, then saturation.
			if ( typeInfo.isMonotonicallyIncreasingCounter() || typeInfo.isTimestamp() )
			{
				accumulator = new IntegerMonotonicallyIncreasingCounterDataAccumulator( metric );
			}
			else if ( typeInfo.isFluctuatingCounter() )
			{
				accumulator = new IntegerFluctuatingCounterDataAccumulator( metric );
			}
			else if ( typeInfo.isDuration() || typeInfo.isPercentage()  )
			{
				accumulator = new IntegerAverageDataAccumulator( metric );
			}
			else if ( typeInfo.isRate() )
			{
				accumulator = new IntegerRateDataAccumulator( metric );
			}
			else if ( typeInfo.isSaturation() )
			{
				accumulator = new IntegerSaturationDataAccumulator( metric );
			}
			else
			{
				throw new InternalException( "unsupported integer type in createDataAccumulator" );
			}
		}
		else if( typeInfo.isLong() ) 
		{
			if ( typeInfo.isMonotonicallyIncreasingCounter() || typeInfo.isTimestamp() )
			{
				accumulator = new LongMonotonicallyIncreasingCounterDataAccumulator( metric );
			}
			else if ( typeInfo.isFluctuatingCounter() )
			{
				accumulator = new LongFluctuatingCounterDataAccumulator( metric );
			}
			else if ( typeInfo.isDuration() || typeInfo.isPercentage() )
			{
				accumulator = new LongAverageDataAccumulator( metric );
			}
			else if ( typeInfo.isIntervalCounter() )
			{
				accumulator = new LongIntervalCounterDataAccumulator( metric );
			}
			else
			{
				throw new InternalException( "unsupported long type in createDataAccumulator" );
			}
		}
		else
		{
			throw new InternalException( "unsupported type in createDataAccumulator" );
		}
				
		return accumulator;
	}

	/**
	 * Only integer types get a deterministic accumulator; every other non-constant type raises
	 * InternalException.
	 */
	private static IDeterministicDataAccumulator createDeterministicDataAccumulator( AgentMetric metric )
	{
		IDeterministicDataAccumulator accumulator = null;
		TypeInquisitor typeInfo = new TypeInquisitor( metric.getAttributeType() );
		if ( typeInfo.isConstant() )
		{ 
			// constants are created by the constant-specific methods only
			throw new InternalException( "unsupported constant types in createDeterministicDataAccumulator" );
		}
		else 
		if ( typeInfo.isInteger() )
		{
			accumulator = new DeterministicIntegerDataAccumulator( metric );
		}
		else
		{
			throw new InternalException( "unsupported type in createDeterministicDataAccumulator" );
		}
				
		return accumulator;
	}
	
	/**
	 * Public entry for callers outside the factory; it always requires a unique name.
	 */
	public AgentMetric safeGetMetricOfType( String metricName, int metricType, String safeFallbackName )
	{
		return safeGetMetricOfType( metricName, metricType, safeFallbackName, true );
	}
	
	/**
	 * Retries up to kSafeMetricNameArbitraryCeiling times. A badly formed name is replaced by
	 * safeFallbackName for all later attempts, and a type conflict appends a numbered suffix to
	 * the current base name. Worked case: "A:B" conflicts on tries 1 and 2, so tries 2 and 3 use
	 * "A:B (conflicting type 1 )" and "A:B (conflicting type 2 )".
	 */
	private AgentMetric safeGetMetricOfType( String metricName, int metricType, String safeFallbackName, boolean requireUniqueName )
	{
		// get out of this loop in the worst case
		
		String name = metricName;
		int count = 1;
		
		for ( ; count <= kSafeMetricNameArbitraryCeiling; count++ )
		{
			try
			{
				return getMetricOfType( name, metricType, requireUniqueName );
			}
			catch ( BadlyFormedNameException bfne )
			{
				logBadName( bfne, name );
				// Overwriting metricName too makes any later conflict suffix build on the fallback
				// name, not on the rejected one.
				metricName = safeFallbackName;
				name = metricName;
			}
			catch ( ConflictingTypesException cte )
			{
				logTypeConflict( cte, name );
				// The suffix is built from metricName, not from name, so each new suffix replaces
				// the last one instead of adding to it.
				name = metricName + " (conflicting type " + String.valueOf( count ) + " )";
			}
		}
		
		// Reached only after every attempt failed, for example when the fallback name keeps being
		// rejected or conflicts keep recurring for 100 tries.
		throw new InternalException( "Unable to find a unique metric name" );
	}
	
	/**
	 * Two-argument form used by get* and create*; it always asks for a unique name and never
	 * retries.
	 */
	private AgentMetric getMetricOfType( String metricName, int metricType )
		throws BadlyFormedNameException, ConflictingTypesException
	{
		return AgentMetric.getUniqueNameAgentMetric( metricName, metricType );
	}
    /**
     * requireUniqueName chooses between the unique-name and the plain lookup on AgentMetric; both
     * may throw the same two exceptions.
     */
    private AgentMetric getMetricOfType( String metricName, int metricType, boolean requireUniqueName )
		throws BadlyFormedNameException, ConflictingTypesException
	{
    	if ( requireUniqueName )
    	{
    		return AgentMetric.getUniqueNameAgentMetric( metricName, metricType );
    	}
    	else
    	{
    		return AgentMetric.getAgentMetric( metricName, metricType );
    	}
	}
    
	/**
	 * Logs the localized error, then the exception detail at verbose level. Any Throwable raised
	 * while doing so is swallowed, so the rename loop in safeGetMetricOfType still goes on.
	 */
	private void logBadName( BadlyFormedNameException bfne, String metricName )
	{
		try
		{
			String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
									"Agent_Accumulator_Factory_Bad_Metric_Name_Error_Message", 
									metricName );

			IModuleFeedbackChannel feedback = getFeedbackChannel();
			feedback.error( message );
			feedback.verbose( bfne );
		}
		catch ( Throwable t )
		{
			// ignore we are in metric creation path
		}
	}
	
	/**
	 * Same pattern as logBadName, with the conflicting-types resource key and the name that
	 * conflicted.
	 */
	private void logTypeConflict( ConflictingTypesException cte, String metricName )
	{
		try
		{
			String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
									"Agent_Accumulator_Factory_Conflicting_Types_For_Metric_Error_Message", 
									metricName );
			IModuleFeedbackChannel feedback = getFeedbackChannel();
			feedback.error( message );
			feedback.verbose( cte );					
		}
		catch ( Throwable t )
		{
			// ignore we are in metric creation path
		}
	}
	
	/**
	 * Called only from the safe constant path; it reports the existing and requested values and no
	 * exception detail.
	 */
	private void logConstantValueChangeAttempt( String metricName, String existingValue, String requestedValue )
	{
		try
		{
			String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Agent_Accumulator_Factory_Constant_Value_Change_Error_Message", metricName, existingValue,
				requestedValue );	
			IModuleFeedbackChannel feedback = getFeedbackChannel();
			feedback.error( message );			
		}
		catch ( Throwable t )
		{
			// ignore we are in metric creation path
		}		
	}	
    
	/**
	 * Always throws. The exception carries both a plain English text and a localizable message
	 * keyed by a resource name with the metric's attribute name.
	 */
	private void throwAccumulatorAlreadyExistsExceptionForMetric( AgentMetric metric )
		throws AccumulatorAlreadyExistsException
	{
		ILocalizableMessage message = new FormattedLocalizableMessage( "Agent_Accumulator_Already_Exists_Message", metric.getAttributeName() );
		throw new AccumulatorAlreadyExistsException( "Accumulator already exists for " + metric.getAttributeName(), message );  
	}
	
	/**
	 * Worked case: attribute X, existing "5", requested "7" gives the text "Attempted to change
	 * constant value for X: Existing=5 Requested=7".
	 */
	private void throwConstantValueCannotChangeExceptionForMetric( AgentMetric metric, String existingValue, String value )
		throws ConstantValueCannotChangeException
	{
		ILocalizableMessage message = new FormattedLocalizableMessage( "Agent_Metric_Constant_Value_Cannot_Change_Message", metric.getAttributeName(), existingValue, value );
		throw new ConstantValueCannotChangeException( "Attempted to change constant value for " + metric.getAttributeName()
													 + ": Existing=" + existingValue + " Requested=" + value, message );		
	}
	
	/**
	 * Unsynchronized read through the two-level cache; callers check again under the lock before
	 * creating.
	 */
	private IDataAccumulator lookupAccumulator( AgentMetric metric )
	{
		return (IDataAccumulator)fCache.get( metric );
	}
	
	/**
	 * The tracker is told only when the global map had no earlier entry for the metric, so putting
	 * the same key again does not register the accumulator a second time.
	 */
	private void trackAccumulatorForMetric( AgentMetric metric, IDataAccumulator accumulator )
	{
		Object result = fCache.put(metric, accumulator);
		if (result == null) {
			getDataAccumulatorTracker().IDataAccumulatorTracker_trackAccumulator( accumulator );
		}
	}
	
	/**
	 * The cache entry is removed under the lock, so this cannot interleave with creation; the
	 * tracker call and setRemoval run after the lock is released. setRemoval makes
	 * AccumulatorCache.get on other threads drop their thread-local copy.
	 */
	private void untrackAccumulatorForMetric( AgentMetric metric )
	{
		IDataAccumulator accumulator;
		synchronized(this){
			accumulator =(IDataAccumulator)fCache.remove( metric );
		}
		Assertion.wilyAssert( false );
		if ( accumulator != null )
		{
			getDataAccumulatorTracker().IDataAccumulatorTracker_untrackAccumulator( accumulator );
			accumulator.setRemoval();		
		}
	}
    
    /**
     * Cache-only removal used by removeMetricCache; it takes no lock and neither untracks nor
     * marks the accumulator.
     */
    private void untrackAccumulatorForMetricCache( AgentMetric metric )
	{
			fCache.remove( metric );
	}
	
	/**
	 * Instance method that changes a static counter, so every factory sees the new key.
	 */
	public void updateRemovalMetricKey() {
		fRemovalMetricKey++;
	}
	
	public static int getRemovalMetricKey() {
		return fRemovalMetricKey;
	}
	
	/**
	 * Two-level cache: each thread keeps its own map in front of one synchronized global map, so
	 * repeat lookups from a thread stay off the global lock. Entries whose accumulator reports
	 * isRemoved are evicted lazily on read.
	 */
	private static class AccumulatorCache
	{
		/**
		 * Holds every live entry; the synchronized wrapper makes each single call atomic, but not
		 * a sequence of calls.
		 */
		private Map globalMap = Collections.synchronizedMap( new HashMap() );
		/**
		 * Each thread starts with an empty map, which fills from globalMap on a miss and from put
		 * calls made on that thread.
		 */
		private ThreadLocal threadLocal = new ThreadLocal()
												{
													protected Object initialValue()
													{
														return new WeakWeakIdentityHashMap();
													}
												};
		public AccumulatorCache()
		{
		}
		
		private WeakWeakIdentityHashMap getThreadLocalMap()
		{
			return (WeakWeakIdentityHashMap)( threadLocal.get() );
		}

		/**
		 * Writes the calling thread's map and the global map; other threads pick the entry up from
		 * globalMap on their next miss. Returns the earlier global value.
		 */
		public Object put( Object key, Object value )
		{
			getThreadLocalMap().put( key, value );
			return globalMap.put( key, value );
		}
		
		/**
		 * Order: a thread-local hit is dropped if removed, then the global map is tried, its entry
		 * is dropped if removed, and otherwise it is copied into the thread-local map. Worked
		 * case: thread B cached A1, then another thread removes its metric and calls setRemoval.
		 * B's next get evicts A1 and finds nothing globally, so it returns null.
		 */
		public Object get( Object key )
		{
			Object result = getThreadLocalMap().get( key );
			if ( result instanceof IDataAccumulator && ((IDataAccumulator)result).isRemoved())
            {
				getThreadLocalMap().remove( key );
                result = null;
            }
            
			if ( result == null )
			{
				result = globalMap.get( key );
                if(result !=null){
                    // The cast relies on the factory storing only IDataAccumulator values.
                    if(((IDataAccumulator)result).isRemoved()){
                        globalMap.remove(key);
                        return null;
                    } else {
                         getThreadLocalMap().put( key, result );
                    }
                }
			}
             
			return result;
		}
		
		/**
		 * Clears only the calling thread's map; copies in other threads' maps stay until get finds
		 * them marked removed.
		 */
		public Object remove( Object key )
		{
			getThreadLocalMap().remove( key );
			return globalMap.remove( key );
		}
	}
		
	/**
	 * Do-nothing accumulator implementing every non-deterministic interface, so one shared
	 * instance satisfies any typed cast the factory makes for the null metric. Reads return 0 or
	 * null, recording methods discard their input, and it never reports being removed.
	 */
	public static class NullAccumulatorImpl implements     IConstantDataAccumulator, 
			                                      IDataAccumulator, 
			                                      IIntegerAggregatingDataAccumulator, 
			                                      IIntegerAverageDataAccumulator, 
			                                      IIntegerConstantDataAccumulator, 
			                                      IIntegerCounterDataAccumulator, 
			                                      IIntegerFluctuatingCounterDataAccumulator,
			                                      IIntegerMonotonicallyIncreasingCounterDataAccumulator, 
			                                      IIntegerRateDataAccumulator,
			                                      IIntegerSaturationDataAccumulator,
			                                      ILongAggregatingDataAccumulator, 
			                                      ILongAverageDataAccumulator, 
			                                      ILongConstantDataAccumulator, 
			                                      ILongCounterDataAccumulator, 
			                                      ILongFluctuatingCounterDataAccumulator, 
			                                     	ILongIntervalCounterDataAccumulator, 
	       									     ILongMonotonicallyIncreasingCounterDataAccumulator, 
			                                      IStringConstantDataAccumulator,
			                                      IStringDataAccumulator,
			                                      IStringEveryEventDataAccumulator
	{
							

		public Object IConstantDataAccumulator_getValue(){
			return null;
		}

		public IGatherer IDataAccumulator_getGatherer(){
			return null;
		}

		public AgentMetric IDataAccumulator_getMetric(){
			return null;
		}

		public boolean IDataAccumulator_hasNewData(int riverNumber){
			return false;
		}

		public boolean isRemoved(){
			return false;
		}

		public void setRemoval(){
		}

		public boolean IDataAccumulator_isConstant(){
			return false;
		}

		/**
		 * Always reports shut off; the setter below cannot change that.
		 */
		public boolean IDataAccumulator_isShutOff(){
			return true;
		}

		public void IDataAccumulator_setShutOff( boolean isShutOff ){
		}

		public void forceMetricToExist(BlameStackSnapshot snapshot){
		}

		public void IIntegerAggregatingDataAccumulator_recordDataPoint( int integerValue ){
		}

		public void IIntegerAggregatingDataAccumulator_recordDataPoint( int integerValue, BlameStackSnapshot snapshot ){
		}

		/**
		 * Constant reads return 0, so a caller cannot tell this from a real constant holding 0 by
		 * value alone.
		 */
		public int IIntegerConstantDataAccumulator_getIntegerValue(){
			return 0;
		}

		public void IIntegerCounterDataAccumulator_setValue( int integerValue ){
		}

		public void IIntegerCounterDataAccumulator_setValue( int integerValue, BlameStackSnapshot snapshot ){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_add( int amount ){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_add( int amount, BlameStackSnapshot snapshot ){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_decrement(){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_decrement( BlameStackSnapshot snapshot ){
		}

		public int IIntegerFluctuatingCounterDataAccumulator_getIntValue(){
			return 0;
		}

		public int IIntegerFluctuatingCounterDataAccumulator_getIntValue( BlameStackSnapshot snapshot ){
			return 0;
		}

		public void IIntegerFluctuatingCounterDataAccumulator_increment(){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_increment( BlameStackSnapshot snapshot ){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_subtract( int amount ){
		}

		public void IIntegerFluctuatingCounterDataAccumulator_subtract( int amount, BlameStackSnapshot snapshot ){
		}

		public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add( int count ){
		}

		public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add( int count, BlameStackSnapshot snapshot ){
		}

		public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(){
		}

		public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment( BlameStackSnapshot snapshot ){
		}

		public void IIntegerRateDataAccumulator_addBatchIncidents( int incidents ){
		}

		public void IIntegerRateDataAccumulator_addBatchIncidents( int incidents, BlameStackSnapshot snapshot ){
		}

		public void IIntegerRateDataAccumulator_addSingleIncident(){
		}

		public void IIntegerRateDataAccumulator_addSingleIncident( BlameStackSnapshot snapshot ){
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint( long longValue ){
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint( long longValue, BlameStackSnapshot snapshot ){
		}

		public long ILongConstantDataAccumulator_getLongValue(){
			return 0;
		}

		public long ILongCounterDataAccumulator_getLongValue(){
			return 0;
		}

		public long ILongCounterDataAccumulator_getLongValue( BlameStackSnapshot snapshot ){
			return 0;
		}

		public void ILongCounterDataAccumulator_setValue( long longValue ){
		}

		public void ILongCounterDataAccumulator_setValue( long longValue, BlameStackSnapshot snapshot ){
		}

		public void ILongFluctuatingCounterDataAccumulator_add( long amount ){
		}

		public void ILongFluctuatingCounterDataAccumulator_add( long amount, BlameStackSnapshot snapshot ){
		}

		public void ILongFluctuatingCounterDataAccumulator_decrement(){
		}

		public void ILongFluctuatingCounterDataAccumulator_decrement( BlameStackSnapshot snapshot ){
		}

		public void ILongFluctuatingCounterDataAccumulator_increment(){
		}

		public void ILongFluctuatingCounterDataAccumulator_increment( BlameStackSnapshot snapshot ){
		}

		public void ILongFluctuatingCounterDataAccumulator_subtract( long amount ){
		}

		public void ILongFluctuatingCounterDataAccumulator_subtract( long amount, BlameStackSnapshot snapshot ){
		}

		public void ILongIntervalCounterDataAccumulator_addBatchIncidents( long incidents ){
		}

		public void ILongIntervalCounterDataAccumulator_addBatchIncidents( long incidents, BlameStackSnapshot snapshot ){
		}

		public void ILongIntervalCounterDataAccumulator_addSingleIncident(){
		}

		public void ILongIntervalCounterDataAccumulator_addSingleIncident( BlameStackSnapshot snapshot ){
		}

		/**
		 * Takes an int count, like the integer variant, and ignores it.
		 */
		public void ILongMonotonicallyIncreasingCounterDataAccumulator_add( int count ){
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_add( int count, BlameStackSnapshot snapshot ){
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment(){
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment( BlameStackSnapshot snapshot ){
		}

		/**
		 * Returns null for the string constant value, matching IConstantDataAccumulator_getValue
		 * above.
		 */
		public String IStringConstantDataAccumulator_getStringValue(){
			return null;
		}

		public void IStringEveryEventDataAccumulator_addString( String string ){
		}
		
	}

	/**
	 * Returns a fresh no-op instance rather than the shared kNullDataAccumulator.
	 */
	private IDataAccumulator getNullAccumulator()
	{
   		return new NullAccumulatorImpl();
	}
	
	/**
	 * Updates performed on the "null" instances must have no effect.
	 */
	public class NullDeterministicAccumulatorImpl implements IDataAccumulator, 
																IDeterministicDataAccumulator,
																IDeterministicIntegerDataAccumulator
	{
		/**
		 * NullDeterministicAccumulatorImpl is an inner, non-static class, so each instance belongs
		 * to a factory; getNullDeterministicAccumulator makes one the first time the null metric
		 * asks for a deterministic accumulator.
		 */
		public IGatherer IDataAccumulator_getGatherer()
		{
			return null;
		}

		public AgentMetric IDataAccumulator_getMetric()
		{
			return null;
		}

		public boolean IDataAccumulator_hasNewData( int riverNumber )
		{
			return false;
		}
		
		public boolean isRemoved(){
			return false;
		}

		public void setRemoval(){
		}

		public boolean IDataAccumulator_isConstant()
		{
			return false;
		}

		/**
		 * Always reports shut off; the setter below ignores its argument.
		 */
		public boolean IDataAccumulator_isShutOff()
		{
			return true;
		}

		public void IDataAccumulator_setShutOff( boolean shutOff )
		{
		}

		public void forceMetricToExist( com.dorratra.introscope.stat.blame.BlameStackSnapshot snapshot )
		{
		}

		/**
		 * Reports no remaining data, and addValues discards the array, so deterministic updates on
		 * the null metric have no effect.
		 */
		public boolean IDeterministicDataAccumulator_hasDataRemaining()
		{
			return false;
		}

		public void IDeterministicIntegerDataAccumulator_addValues( int[] valueArray )
		{
		}
		
	}
	
	/**
	 * Called from getDeterministicDataAccumulator under the lock, and only while the cached field
	 * is still null.
	 */
	private IDeterministicDataAccumulator getNullDeterministicAccumulator()
	{
		return new NullDeterministicAccumulatorImpl();
	}
}
