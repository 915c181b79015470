/*
 * Maps a metric type cookie, as classified by TypeInquisitor, to the gatherer class for it, and
 * merges two metric values over time or across space. The three selectors share one shape. A
 * constant goes to the constant gatherer of its value type. Otherwise the value type, then the
 * kind, picks the class, and the first true test wins. They differ for fluctuating counters and,
 * across space, for increasing counters and timestamps. A cookie with no match throws
 * InternalException, which must be unchecked because the selectors declare no throws clause. The
 * class also holds 256 shared maps for blame stack snapshots.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.util.HashMap;
import java.util.Map;

public class GathererFactory {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private GathererFactory() {
        ;
    }

    /**
     * Forwards unchanged to the two-argument selector, so an unsupported cookie still ends in
     * InternalException.
     */
    public static IGatherer newGathererByTypeSafe(int cookie, long startTimestamp) {
        return newGathererByType(cookie, startTimestamp);
    }

    /**
     * Only the cookie and start timestamp are used; initialDataIsPresent and initialValue are not
     * read, so the result is the same as the two-argument call.
     */
    public static IGatherer newGathererByType(int cookie, long startTimestamp, boolean initialDataIsPresent, ATimeslicedValue initialValue) throws IncompatibleTypesException {
        return newGathererByType(cookie, startTimestamp);
    }

    /**
     * Create a gatherer by type with the assumption that data is not present.
     *
     * @param typeCookie
     * @param startTimestamp
     * @return
     */
    public static IGatherer newGathererByType(int typeCookie, long startTimestamp) {
        // The order of tests decides the result: constant first, then value type, then kind. A
        // cookie that reports two kinds gets the gatherer of the earlier branch, for example a
        // fluctuating counter that is also a duration.
        TypeInquisitor inquisitor = new TypeInquisitor(typeCookie);
        if (inquisitor.isConstant()) {
            if (inquisitor.isString()) {
		return new StringConstantGatherer(typeCookie, startTimestamp);
            } else if (inquisitor.isInteger()) {
                return new IntegerConstantGatherer(typeCookie, startTimestamp);
            } else if (inquisitor.isLong()) {
                return new LongConstantGatherer(typeCookie, startTimestamp);
            } else {
                throw new InternalException("unsupported type in newGathererByType");
            }
        } else {
            if (inquisitor.isInteger()) {
                if (inquisitor.isFluctuatingCounter()) {
                    // Among fluctuating integer counters, the additive-aggregator flag picks
                    // IntegerAggregatingFluctuatingCounterGatherer over
                    // IntegerFluctuatingCounterGatherer.
                    if (inquisitor.isAdditiveAggregator()) {
                        return new IntegerAggregatingFluctuatingCounterGatherer(typeCookie,
                                startTimestamp);
                    } else {
                        return new IntegerFluctuatingCounterGatherer(typeCookie, startTimestamp);
                    }
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    return new IntegerAverageGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isRate()) {
                    return new RateGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isSaturation()) {
                    return new IntegerMaxGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
                    return new IntegerMonotonicallyIncreasingCounterGatherer(
                            typeCookie, startTimestamp);
                } else {
                    throw new InternalException("unsupported changing integer type in newGathererByType");
                }
            } else if (inquisitor.isLong()) {
                if (inquisitor.isFluctuatingCounter()) {
                    return new LongFluctuatingCounterGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    return new LongAverageGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isIntervalCounter()) {
                    return new IntervalCounterGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
                    return new LongMonotonicallyIncreasingCounterGatherer(
                            typeCookie, startTimestamp);
                } else {
                    throw new InternalException("unsupported changing long type in newGathererByType");
                }
            } else if (inquisitor.isString()) {
                return new StringEveryEventGatherer(typeCookie, startTimestamp);
            } else {
                throw new InternalException("unsupported changing type in newGathererByType");
            }
        }
    }

    /**
     * Both branches make the identical call, so initialDataIsPresent does not change the result.
     */
    public static IGatherer newTimeAggregatingGathererByType(int typeCookie, long startTimestamp, boolean initialDataIsPresent) {
        if (initialDataIsPresent) {
            return newTimeAggregatingGathererByType(typeCookie, startTimestamp);
        } else {
            return newTimeAggregatingGathererByType(typeCookie, startTimestamp);
        }
    }

    /**
     * For the typeCookie expose a gatherer that will be used to aggregate over time -- combining values across different
     * timeslices.
     *
     * @param typeCookie
     * @param startTimestamp
     * @return
     */
    public static IGatherer newTimeAggregatingGathererByType(int typeCookie, long startTimestamp) {
        TypeInquisitor inquisitor = new TypeInquisitor(typeCookie);
        if (inquisitor.isConstant()) {
            if (inquisitor.isString()) {
		return new StringConstantGatherer(typeCookie, startTimestamp);
            } else if (inquisitor.isInteger()) {
                return new IntegerConstantGatherer(typeCookie, startTimestamp);
            } else if (inquisitor.isLong()) {
                return new LongConstantGatherer(typeCookie, startTimestamp);
            } else {
                throw new InternalException("unsupported type in newGathererByType");
            }
        } else {
            if (inquisitor.isInteger()) {
                // Unlike the plain selector, a fluctuating counter here picks the Min or Max
                // gatherer class by isTimeAggregatingByMin, and the additive-aggregator flag is
                // not consulted; longs follow the same rule below.
                if (inquisitor.isFluctuatingCounter()) {
                    if(inquisitor.isTimeAggregatingByMin()) {
                        return new IntegerFluctuatingMinGatherer(typeCookie,
                            startTimestamp);
                    } else {
                        return new IntegerFluctuatingMaxGatherer(typeCookie, startTimestamp);
                    }
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    return new IntegerAverageGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isRate()) {
                    return new RateGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isSaturation()) {
                    return new IntegerMaxGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
                    return new IntegerMonotonicallyIncreasingCounterGatherer(
                            typeCookie, startTimestamp);
                } else {
                    throw new InternalException("unsupported changing integer type in newGathererByType");
                }
            } else if (inquisitor.isLong()) {
                if (inquisitor.isFluctuatingCounter()) {
                    if(inquisitor.isTimeAggregatingByMin()) {
                        return new LongFluctuatingMinGatherer(typeCookie, startTimestamp);
                    }else{
                        return new LongFluctuatingMaxGatherer(typeCookie, startTimestamp);
                    }
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    return new LongAverageGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isIntervalCounter()) {
                    return new IntervalCounterGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
                    return new LongMonotonicallyIncreasingCounterGatherer(
                            typeCookie, startTimestamp);
                } else {
                    throw new InternalException("unsupported changing long type in newGathererByType");
                }
            } else if (inquisitor.isString()) {
                return new StringEveryEventGatherer(typeCookie, startTimestamp);
            } else {
                throw new InternalException("unsupported changing type in newGathererByType");
            }
        }
    }

    /**
     * As in the time-aggregating overload, both branches are the same call and the flag has no
     * effect.
     */
    public static IGatherer newSpaceAggregatingGathererByType(int typeCookie, long startTimestamp, boolean initialDataIsPresent) throws IncompatibleTypesException {
        if (initialDataIsPresent) {
            return newSpaceAggregatingGathererByType(typeCookie, startTimestamp);
        } else {
            return newSpaceAggregatingGathererByType(typeCookie, startTimestamp);
        }
    }

    /**
     * generate the appropriate Gatherer for the typeCookie given that we expect to combine across space though not time.
     * @param typeCookie
     * @param startTimestamp
     * @return
     * @throws InternalException on unsupported type.
     */
    public static IGatherer newSpaceAggregatingGathererByType(int typeCookie, long startTimestamp) {
        TypeInquisitor inquisitor = new TypeInquisitor(typeCookie);
        if (inquisitor.isConstant()) {
            if (inquisitor.isString()) {
		return new StringConstantGatherer(typeCookie, startTimestamp);
            } else if (inquisitor.isInteger()) {
                return new IntegerConstantGatherer(typeCookie, startTimestamp);
            } else if (inquisitor.isLong()) {
                return new LongConstantGatherer(typeCookie, startTimestamp);
            } else {
                throw new InternalException("unsupported constant type in newGathererByType");
            }
        } else {
            if (inquisitor.isInteger()) {
                // Across space, fluctuating counters and, further down, increasing counters and
                // timestamps all map to the summing gatherer of their value type instead of their
                // own counter classes.
                if (inquisitor.isFluctuatingCounter()) {
                    return new IntegerSummingGatherer(typeCookie,
                            startTimestamp);
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    return new IntegerAverageGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isRate()) {
                    return new RateGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isSaturation()) {
                    return new IntegerMaxGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
                    return new IntegerSummingGatherer(
                            typeCookie, startTimestamp);
                } else {
                    throw new InternalException("unsupported changing integer type in newGathererByType");
                }
            } else if (inquisitor.isLong()) {
                if (inquisitor.isFluctuatingCounter()) {
                    return new LongSummingGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    return new LongAverageGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isIntervalCounter()) {
                    return new IntervalCounterGatherer(typeCookie, startTimestamp);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
                    return new LongSummingGatherer(
                            typeCookie, startTimestamp);
                } else {
                    throw new InternalException("unsupported changing long type in newGathererByType");
                }
            } else if (inquisitor.isString()) {
                return new StringEveryEventGatherer(typeCookie, startTimestamp);
            } else {
                throw new InternalException("unsupported changing type in newGathererByType");
            }
        }
    }

    /**
     * Builds a time-aggregating gatherer for left's type, starting at left's start, then feeds it
     * left followed by right and harvests at right's stop. The result therefore spans from left's
     * start to right's stop. The gatherer is never kept, so abandoning it on harvest loses
     * nothing. Right's type plays no part in choosing the gatherer.
     */
    private static IMetricDataValue genericAggregateByTime(final IMetricDataValue left,
                                                           final IMetricDataValue right)
            throws IncompatibleTypesException {
        IGatherer gatherer = GathererFactory.newTimeAggregatingGathererByType(left.getType(),
                left.getStartTimestampInMillis());

        gatherer.acceptValueNonSync(left);
        gatherer.acceptValueNonSync(right);
        return gatherer.harvestAndAbandonNonSync(right.getStopTimestampInMillis());
    }

    /**
     * Same steps as genericAggregateByTime, but with the space-aggregating selector choosing the
     * gatherer.
     */
    private static IMetricDataValue genericAggregateBySpace(final IMetricDataValue left,
                                                           final IMetricDataValue right)
            throws IncompatibleTypesException {
        IGatherer gatherer = GathererFactory.newSpaceAggregatingGathererByType(left.getType(),
                left.getStartTimestampInMillis());

        gatherer.acceptValueNonSync(left);
        gatherer.acceptValueNonSync(right);
        return gatherer.harvestAndAbandonNonSync(right.getStopTimestampInMillis());
    }

    /**
     * aggregate two values across space.
     * @param left
     * @param right
     * @return aggregated value
     */
    public static IMetricDataValue aggregateBySpace(final IMetricDataValue left,
                                                    final IMetricDataValue right)
            throws IncompatibleTypesException {
        // Space merging always takes the generic path; unlike aggregateByTime, it uses no per-type
        // static merge.
        return genericAggregateBySpace(left, right);
    }

    /**
     * aggregate two metric values across time.
     * @param left
     * @param right
     * @return a time aggregated metric data value
     */
    public static IMetricDataValue aggregateByTime(final IMetricDataValue left,
                                                   final IMetricDataValue right)
            throws IncompatibleTypesException {
        IMetricDataValue result;
        // The type is read from left only, and the branches mirror
        // newTimeAggregatingGathererByType. Kinds whose gatherer class has a static
        // aggregateByTime merge directly without building a gatherer. Constants, strings,
        // increasing counters and timestamps go through genericAggregateByTime.
        TypeInquisitor inquisitor = new TypeInquisitor(left.getType());
        if (inquisitor.isConstant()) {
            if (inquisitor.isString()) {
		result = genericAggregateByTime(left, right);
            } else if (inquisitor.isInteger()) {
                result = genericAggregateByTime(left, right);
            } else if (inquisitor.isLong()) {
                result = genericAggregateByTime(left, right);
            } else {
                throw new InternalException("unsupported type in newGathererByType");
            }
        } else {
            if (inquisitor.isInteger()) {
                if (inquisitor.isFluctuatingCounter()) {
                    if (inquisitor.isTimeAggregatingByMin()) {
                        result = IntegerFluctuatingMinGatherer.aggregateByTime(left, right);
                    }else{
                        result = IntegerFluctuatingMaxGatherer.aggregateByTime(left, right);
                    }
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    result = IntegerAverageGatherer.aggregateByTime(left, right);
                } else if (inquisitor.isRate()) {
                    result = RateGatherer.aggregateByTime(left, right);
                } else if (inquisitor.isSaturation()) {
                    result = IntegerMaxGatherer.aggregateByTime(left, right);
                } else if (inquisitor.isMonotonicallyIncreasingCounter() ||
                        inquisitor.isTimestamp()) {
		    result =  genericAggregateByTime(left, right);
                } else {
                    throw new InternalException("unsupported changing integer type in newGathererByType");
                }
            } else if (inquisitor.isLong()) {
                // Here increasing counters and timestamps are tested before fluctuating counters,
                // the reverse of the integer branch, so a long cookie that reports both takes the
                // generic path.
                if (inquisitor.isMonotonicallyIncreasingCounter() || inquisitor.isTimestamp()) {
		    result = genericAggregateByTime(left, right);
                } else if (inquisitor.isFluctuatingCounter()) {
                    if (inquisitor.isTimeAggregatingByMin()) {
                        result = LongFluctuatingMinGatherer.aggregateByTime(left, right);
                    } else {
                        result = LongFluctuatingMaxGatherer.aggregateByTime(left, right);
                    }
                } else if (inquisitor.isDuration() || inquisitor.isPercentage()) {
                    result = LongAverageGatherer.aggregateByTime(left, right);
                } else if (inquisitor.isIntervalCounter()) {
                    result = IntervalCounterGatherer.aggregateByTime(left, right);
                } else {
                    throw new InternalException("unsupported changing long type in newGathererByType");
                }
            } else if (inquisitor.isString()) {
		result = genericAggregateByTime(left, right);
            } else {
                throw new InternalException("unsupported changing type in newGathererByType");
            }
        }
        return result;
    }

    // Shared BlameStackSnapshot caches, bucketed by key hash.
    private static final int kPowerOfTwoForMapCount = 8;
    /**
     * Math.pow returns a double, so the cast yields 256 maps, and kMask becomes 255, which keeps
     * eight bits.
     */
    private static final int kMetricGroupMapCount = (int) Math.pow(2, kPowerOfTwoForMapCount);
    private static final int kMask = kMetricGroupMapCount - 1;

    /**
     * Every slot is filled once in the static block below, so a lookup through getIndex never
     * returns null. These are plain HashMaps with no locking here, so callers sharing one map must
     * coordinate their own access.
     */
    public static Map BlameStackSnapshotCache[] = new HashMap[kMetricGroupMapCount];
    static {
      for (int i = 0; i < kMetricGroupMapCount; i++) {
        BlameStackSnapshotCache[i] = new HashMap();
      }
    }

    /**
    * Gets the Map for a given key from the shared map cache.
    * @param String key.
    * @return Map.
    */
    public static Map getBlameStackSnapshotCache(String key) {
        // A given key always lands in the same map, because getIndex depends only on
        // key.hashCode().
        int ndx = getIndex(key);
        return BlameStackSnapshotCache[ndx];
    }

    /**
    * Retrieves the index into the group map array.
    * @param String key.
    * @return int index.
    */
    public static int getIndex(String key) {
        // Drops the low three bits of the hash and keeps the next eight. The mask also clears the
        // sign bits left by the arithmetic shift, so the index is always 0 to 255. For a hash of
        // 2049, 2049 >> 3 is 256 and 256 & 255 is 0. For a hash of -1 the result is 255. A null
        // key throws NullPointerException.
        int ndx = ((key.hashCode() >> 3) & kMask);

        return ndx;
    }
}
