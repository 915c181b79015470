/*
 * Hands out typed DataRecorders by metric name and caches them in a Hashtable held per thread, so
 * repeat requests on one thread get the same object back. Each public create method passes a
 * private creator to createDataRecorder. That method checks any cached recorder against the
 * requested interface and drops it if it has been removed; otherwise it builds a new one from the
 * agent's DataAccumulatorFactory and MetricRecordingAdministrator, both reached through AgentShim.
 * If the agent is not available, the caller gets a DummyDataRecorder that does nothing instead of
 * an error. removeMetric clears the calling thread's entry and then the accumulator.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.text.MessageFormat;
import java.util.Hashtable;

/**
 * This class contains the methods to create DataRecorders for metrics
 * and remove metrics from the metric tree.
 */
public final class DataRecorderFactory {
    /**
     * No instances; everything is reached through the static methods.
     */
    private DataRecorderFactory() {
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized LongAverageDataRecorder createLongAverageDataRecorder(String metricName)
            throws IllegalMetricNameException {
        // The cast holds because createDataRecorder returns only a recorder that passed this
        // creator's checkCast, a LongAverageDataRecorderImpl, or a DummyDataRecorder, which
        // implements every recorder interface. The same reasoning covers each create method below.
        return (LongAverageDataRecorder) createDataRecorder(sLongAverageDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized IntAverageDataRecorder createIntAverageDataRecorder(String metricName)
            throws IllegalMetricNameException {
        return (IntAverageDataRecorder) createDataRecorder(sIntAverageDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized LongCounterDataRecorder createLongCounterDataRecorder(String metricName)
            throws IllegalMetricNameException {
        return (LongCounterDataRecorder) createDataRecorder(sLongCounterDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized IntCounterDataRecorder createIntCounterDataRecorder(String metricName)
            throws IllegalMetricNameException {
        return (IntCounterDataRecorder) createDataRecorder(sIntCounterDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized IntRateDataRecorder createIntRateDataRecorder(String metricName)
            throws IllegalMetricNameException {
        return (IntRateDataRecorder) createDataRecorder(sIntRateDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized StringEventDataRecorder createStringEventDataRecorder(String metricName)
            throws IllegalMetricNameException {
        return (StringEventDataRecorder) createDataRecorder(sStringEventDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized TimestampDataRecorder createTimestampDataRecorder(String metricName)
            throws IllegalMetricNameException {
        return (TimestampDataRecorder) createDataRecorder(sTimestampDataRecorderCreator, metricName);
    }

    // find or create, cast, and return the specified DataRecorder
    public static synchronized PerIntervalCounterDataRecorder createPerIntervalCounterDataRecorder(String metricName)
            throws IllegalMetricNameException {
        // Like the others, this is synchronized on the class, and it reenters the synchronized
        // createDataRecorder.
        return (PerIntervalCounterDataRecorder) createDataRecorder(sPerIntervalCounterDataRecorderCreator, metricName);
    }

    /**
     * Nothing is cached here, so each creation looks the agent up again; an agent that becomes
     * available later is used by the next new recorder.
     */
    private static IAgent getAgent() throws AgentNotAvailableException {
        return AgentShim.getAgent();
    }

    private static MetricRecordingAdministrator getMetricRecordingAdministrator() throws AgentNotAvailableException {
        return getAgent().IAgent_getMetricRecordingAdministrator();
    }

    private static DataAccumulatorFactory getDataAccumulatorFactory() throws AgentNotAvailableException {
        return getAgent().IAgent_getDataAccumulatorFactory();
    }

    /**
     * The shared path for every create method: validate the name, try this thread's cache, then
     * build and cache a recorder through the creator.
     */
    private static synchronized DataRecorder createDataRecorder(IDataRecorderCreator creator, String metricName)
            throws IllegalMetricNameException {
        DataRecorder ret = null;
        boolean resetMetricNameToDataRecorderMap = false;

        // This check must come before the lookup, because Hashtable throws NullPointerException on
        // a null key.
        if (metricName == null)
            throw new IllegalMetricNameException(kNullMetricNameNotAllowedMessage);

        // If it's already in the map, just return the value, if
        // possible
        try {
            // The map belongs to the calling thread only, so two threads asking for the same name
            // each get their own recorder object.
            ret = (DataRecorder) fMetricNameToDataRecorderMap.getThreadLocalMap().get(metricName);
            // The check passes a null ret, and throws ClassCastException when a cached recorder
            // does not implement the requested interface. It runs before the removed check, so a
            // cached recorder of another type raises the error even if it has been removed.
            creator.IDataRecorderCreator_checkCast(ret);
            // A removed recorder is treated as absent, so a new one is built below and the put
            // replaces the stale entry.
            if (ret != null && ret.isRemoved()) {
                ret = null;
            }
        } catch (ClassCastException cce) {
            // For example, the name "Foo:Bar" yields the message "\"Foo:Bar\" is already in use by
            // another DataRecorder of a different type".
            throw new MetricNameAlreadyInUseException(MessageFormat.format(kMetricNameAlreadyInUseMessage,
                    new String[] { metricName }));
        }

        if (ret == null) {
            try {
                // The creator may throw any of the three exceptions below. The first two are
                // turned into the API's own exceptions, keeping the original message.
                ret = creator.IDataRecorderCreator_createDataRecorder(metricName);
            } catch (BadlyFormedNameException bfne) {
                throw new ImproperlyFormattedMetricNameException(bfne.getMessage());
            } catch (ConflictingTypesException cte) {
                throw new MetricNameAlreadyInUseException(cte.getMessage());
            } catch (AgentNotAvailableException anae) {
                // Return a DataRecorder that does nothing if the agent is not
                // available.
                ret = new DummyDataRecorder(metricName);
            }

            // A DummyDataRecorder is cached too. Its isRemoved always returns false, so on this
            // thread it stays in the map until removeMetric clears it.
            fMetricNameToDataRecorderMap.getThreadLocalMap().put(metricName, ret);
        }

        return ret;
    }
    
    /**
     * A null object passes, so a cache miss needs no separate test. For example, if
     * LongAverageDataRecorder is expected and an IntAverageDataRecorderImpl is received, the
     * message is "Expected com.dorratra.introscope.agent.api.LongAverageDataRecorder received
     * com.dorratra.introscope.agent.api.IntAverageDataRecorderImpl".
     */
    static void checkClass(DataRecorder objectToCheck, Class expectedClass) {
    	if (objectToCheck == null) return;
    	if (!expectedClass.isAssignableFrom(objectToCheck.getClass())) {
    		throw new ClassCastException(new StringBuffer().append("Expected ").append(expectedClass.getName())
    				.append(" received ").append(objectToCheck.getClass().getName()).toString());
    	}
    }

    /**
     * The local entry is removed first, so it is gone even when the agent lookup or the factory
     * call then throws. Only the calling thread's map is touched; recorders cached on other
     * threads are replaced only once their isRemoved returns true.
     */
    public static synchronized void removeMetric(String metricName) throws BadlyFormedNameException,
            MetricNotFoundException, AgentNotAvailableException {
        // Pull it from the Factory Map.
        fMetricNameToDataRecorderMap.getThreadLocalMap().remove(metricName);
        // And remove it from the Factory.
        getDataAccumulatorFactory().removeMetric(metricName);
    }

    /**
     * Wraps a ThreadLocal whose initialValue creates a new Hashtable, so each thread gets its own
     * empty map on its first access.
     */
    private static class MetricNameToDataRecorderMap {
        private ThreadLocal threadLocal;

        public MetricNameToDataRecorderMap() {
            threadLocal = new ThreadLocal() {
                protected Object initialValue() {
                    return new Hashtable();
                }
            };
        }

        /**
         * On a thread's first call this creates that thread's map; later calls from the same
         * thread return the same map.
         */
        public Hashtable getThreadLocalMap() {
            return (Hashtable) this.threadLocal.get();
        }
    }

    /**
     * Per-thread cache of DataRecorders by metric name.
     */
    private static final MetricNameToDataRecorderMap fMetricNameToDataRecorderMap = new MetricNameToDataRecorderMap();

    /**
     * One creator per recorder interface. They hold no state of their own, so a single shared
     * instance of each is enough.
     */
    private static final IDataRecorderCreator sLongAverageDataRecorderCreator = new LongAverageDataRecorderCreator();
    private static final IDataRecorderCreator sIntAverageDataRecorderCreator = new IntAverageDataRecorderCreator();
    private static final IDataRecorderCreator sLongCounterDataRecorderCreator = new LongCounterDataRecorderCreator();
    private static final IDataRecorderCreator sIntCounterDataRecorderCreator = new IntCounterDataRecorderCreator();
    private static final IDataRecorderCreator sIntRateDataRecorderCreator = new IntRateDataRecorderCreator();
    private static final IDataRecorderCreator sStringEventDataRecorderCreator = new StringEventDataRecorderCreator();
    private static final IDataRecorderCreator sTimestampDataRecorderCreator = new TimestampDataRecorderCreator();
    private static final IDataRecorderCreator sPerIntervalCounterDataRecorderCreator = new PerIntervalCounterDataRecorderCreator();

    private static final String kNullMetricNameNotAllowedMessage = "null metric names are not allowed";
    /**
     * The {0} placeholder is filled with the metric name by MessageFormat.
     */
    private static final String kMetricNameAlreadyInUseMessage = "\"{0}\" is already in use by another DataRecorder of a different type";

    /**
     * Pairs the type check for a cached recorder with construction of a new one, for a single
     * recorder interface.
     */
    private interface IDataRecorderCreator 
    {
        /**
         * Must accept null and throw ClassCastException for a recorder that does not implement
         * this creator's interface.
         */
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException;

        public DataRecorder
        IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException,
                ConflictingTypesException, AgentNotAvailableException;
    }

    /**
     * Each creator below follows the same pattern. checkCast loads its interface Class by name
     * into a static field on first use and reuses it afterwards. createDataRecorder asks the
     * accumulator factory for the matching accumulator and wraps it together with the
     * administrator.
     */
    private static final class LongAverageDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, longAverageDataRecorderClass == null
					? (longAverageDataRecorderClass = classForName("com.dorratra.introscope.agent.api.LongAverageDataRecorder"))
					: longAverageDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            // Both getDataAccumulatorFactory and getMetricRecordingAdministrator look up the
            // agent, and either can throw AgentNotAvailableException, which createDataRecorder
            // turns into a dummy.
            return new LongAverageDataRecorderImpl(getDataAccumulatorFactory().getLongAverageDataAccumulator(metricName),
                    getMetricRecordingAdministrator());
        }
    }

    private static final class IntAverageDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, intAverageDataRecorderClass == null
					? (intAverageDataRecorderClass = classForName("com.dorratra.introscope.agent.api.IntAverageDataRecorder"))
					: intAverageDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            return new IntAverageDataRecorderImpl(getDataAccumulatorFactory().getIntegerAverageDataAccumulator(
                    metricName), getMetricRecordingAdministrator());
        }
    }

    private static final class LongCounterDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, longCounterDataRecorderClass == null
					? (longCounterDataRecorderClass = classForName("com.dorratra.introscope.agent.api.LongCounterDataRecorder"))
					: longCounterDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            // Long counters are backed by the fluctuating-counter accumulator, not the interval
            // counter used for per-interval counters.
            return new LongCounterDataRecorderImpl(getDataAccumulatorFactory().getLongFluctuatingCounterDataAccumulator(metricName),
                    getMetricRecordingAdministrator());
        }
    }

    private static final class IntCounterDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, intCounterDataRecorderClass == null
					? (intCounterDataRecorderClass = classForName("com.dorratra.introscope.agent.api.IntCounterDataRecorder"))
					: intCounterDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            return new IntCounterDataRecorderImpl(getDataAccumulatorFactory()
                    .getIntegerFluctuatingCounterDataAccumulator(metricName), getMetricRecordingAdministrator());
        }
    }

    private static final class IntRateDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, intRateDataRecorderClass == null
					? (intRateDataRecorderClass = classForName("com.dorratra.introscope.agent.api.IntRateDataRecorder"))
					: intRateDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            return new IntRateDataRecorderImpl(getDataAccumulatorFactory().getIntegerRateDataAccumulator(
                    metricName), getMetricRecordingAdministrator());
        }
    }

    private static final class StringEventDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, stringEventDataRecorderClass == null
					? (stringEventDataRecorderClass = classForName("com.dorratra.introscope.agent.api.StringEventDataRecorder"))
					: stringEventDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            // String events use the every-event accumulator.
            return new StringEventDataRecorderImpl(getDataAccumulatorFactory()
                    .getStringEveryEventDataAccumulator(metricName), getMetricRecordingAdministrator());
        }
    }

    private static final class TimestampDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, timestampDataRecorderClass == null
					? (timestampDataRecorderClass = classForName("com.dorratra.introscope.agent.api.TimestampDataRecorder"))
					: timestampDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            return new TimestampDataRecorderImpl(getDataAccumulatorFactory().getTimestampDataAccumulator(metricName),
                    getMetricRecordingAdministrator());
        }
    }

    private static final class PerIntervalCounterDataRecorderCreator implements IDataRecorderCreator {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException {
            checkClass(recorder, perIntervalCounterDataRecorderClass == null
					? (perIntervalCounterDataRecorderClass = classForName("com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder"))
					: perIntervalCounterDataRecorderClass);
        }

        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName)
                throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException {
            // Per-interval counters are backed by the long interval-counter accumulator.
            return new PerIntervalCounterDataRecorderImpl(getDataAccumulatorFactory()
                    .getLongIntervalCounterDataAccumulator(metricName), getMetricRecordingAdministrator());
        }
    }
    
    /**
     * These start as null and are each set by the matching creator's checkCast the first time it
     * runs.
     */
    static Class longAverageDataRecorderClass;
    static Class intAverageDataRecorderClass;
    static Class longCounterDataRecorderClass;
    static Class intCounterDataRecorderClass;
    static Class intRateDataRecorderClass;
    static Class stringEventDataRecorderClass;
    static Class timestampDataRecorderClass;
    static Class perIntervalCounterDataRecorderClass;
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError with the original exception as
	 * its cause. Because the error is unchecked, checkCast callers need not declare it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException ex) {
			throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
		} 
	}


}
