package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Hands out one recorder per metric name. Every public create method goes through
 * createDataRecorder, which caches recorders by the exact name string.
 */
public final class DataRecorderFactory {
	/**
	 * Keys are metric names as given, compared case-sensitively. Values are agent-backed recorders
	 * or DummyDataRecorder. Entries are never removed; an entry is only replaced when its recorder
	 * reports isRemoved and the name is asked for again.
	 */
	private static final Hashtable fMetricNameToDataRecorderMap = new Hashtable ();
	
	/**
	 * Stateless strategy objects, one per recorder type, shared by every call.
	 */
	private static final IDataRecorderCreator sLongAverageDataRecorderCreator = new LongAverageDataRecorderCreator ();
	private static final IDataRecorderCreator sIntAverageDataRecorderCreator = new IntAverageDataRecorderCreator ();
	private static final IDataRecorderCreator sLongCounterDataRecorderCreator = new LongCounterDataRecorderCreator (); 
	private static final IDataRecorderCreator sIntCounterDataRecorderCreator = new IntCounterDataRecorderCreator (); 
	private static final IDataRecorderCreator sIntRateDataRecorderCreator = new IntRateDataRecorderCreator (); 
	private static final IDataRecorderCreator sStringEventDataRecorderCreator = new StringEventDataRecorderCreator (); 
	private static final IDataRecorderCreator sTimestampDataRecorderCreator = new TimestampDataRecorderCreator ();
	private static final IDataRecorderCreator sPerIntervalCounterDataRecorderCreator = new PerIntervalCounterDataRecorderCreator ();
	
	private static final String kNullMetricNameNotAllowedMessage = "null metric names are not allowed";
	/**
	 * MessageFormat pattern; {0} receives the metric name.
	 */
	private static final String kMetricNameAlreadyInUseMessage = "\"{0}\" is already in use by another DataRecorder of a different type";
	
	
	private DataRecorderFactory() {
		// private constructor to prevent synthesizing a default constructor that would be visible to package and public
	}
	
	/**
	 * create and return a LongAverageDataRecorder with the given metric name
	 * @param metricName
	 * @return 
	 * @throws MetricNameAlreadyInUseException if the metric path and metric name that is identified with the <VAR>metricName</VAR> is already bound to another metric type (for example, IntegerCounter) in this agent.  In other words, every metric name specified in the application  must uniquely map to a metric of a single type.
	 * @throws ImproperlyFormattedMetricNameException if the <VAR>metricName</VAR> parameter does not follow the required format, for example, has a null or empty path 
	 * @throws IllegalMetricNameException 
	 */
	public static synchronized LongAverageDataRecorder createLongAverageDataRecorder (final String metricName)
		throws IllegalMetricNameException {
		// The cast holds because the creator either built a new LongAverageDataRecorderImpl or
		// already passed the cached recorder through its type check.
		return (LongAverageDataRecorder) createDataRecorder (sLongAverageDataRecorderCreator, metricName);
	}
	
	/**
	 * Create and return an IntAverageDataRecorder with the given metricName.
	 * If there is already a DataRecorder created for the given metricName, the same instance will be returned.
	 * 
	 * @param metricName
	 * @return an IntAverageDataRecorder with the given metricName
	 * 
	 * @throws MetricNameAlreadyInUseException if the known type of the metric responsible for recording the Iitem bound to <VAR>metricName</VAR> is not integer average
	 * @throws ImproperlyFormattedMetricNameException if this recorder's name does not follow the required format, for example, has a null or empty path
	 * @throws IllegalMetricNameException 
	 * @see #IntAverageDataRecorder
	 */
	public static synchronized IntAverageDataRecorder createIntAverageDataRecorder (final String metricName)
		throws IllegalMetricNameException {
		return (IntAverageDataRecorder) createDataRecorder (sIntAverageDataRecorderCreator, metricName);
	}
	
	/**
	 * Create and return a LongCounterDataRecorder with the given metricName.
	 * If there is already a DataRecorder created for the given metricName, the same instance will be returned.
	 * @param  metricName
 	 * @return a LongCounterDataRecorder with the given metricName
 	 * 
 	 * @throws ImproperlyFormattedMetricNameException if this recorder's name does not follow the required format, for example, has a null or empty path
 	 * @throws MetricNameAlreadyInUseException if the known type of the metric responsible for recording the Iitem bound to <VAR>metricName</VAR> is not long counter
 	 * @see #LongCounterDataRecorder
	 */
	public static synchronized LongCounterDataRecorder createLongCounterDataRecorder (final String metricName)
	throws IllegalMetricNameException {
		return (LongCounterDataRecorder) createDataRecorder (sLongCounterDataRecorderCreator, metricName);
	}	

	public static synchronized IntCounterDataRecorder createIntCounterDataRecorder (final String metricName)
	throws IllegalMetricNameException {
		return (IntCounterDataRecorder) createDataRecorder (sIntCounterDataRecorderCreator, metricName);
	}

	/**
	 * Create an IntRateDataRecorder with the given metricName and return it
	 * If there is already a DataRecorder created for the given metricName, the same instance will be returned.
	 * @param metricName
 	 * @return an IntRateDataRecorder with a metric name of <VAR>metricName</VAR>
 	 * @throws ImproperlyFormattedMetricNameException  if this recorder's name does not follow the required format, for example, has a null or empty path
 	 * @throws MetricNameAlreadyInUseException if the known type of the metric responsible for recording the Iitem bound to <VAR>metricName</VAR> is not int rate
 	 * @see #IntRateDataRecorder
	 */
	public static synchronized IntRateDataRecorder createIntRateDataRecorder (final String metricName)
	throws IllegalMetricNameException {
		return (IntRateDataRecorder) createDataRecorder (sIntRateDataRecorderCreator, metricName);
	}

	/**
	 * Create and return a StringEventDataRecorder with the given metricName.
	 * If there is already a DataRecorder created for the given metricName, the same instance will be returned.
	 * @param metricName
 	 * @return a StringEventDataRecorder with the given metricName
 	 * @throws ImproperlyFormattedMetricNameException if this recorder's name does not follow the required format, for example, has a null or empty path
 	 * @throws MetricNameAlreadyInUseException if the known type of the metric responsible for recording the Iitem bound to <VAR>metricName</VAR> is not string-every-event
 	 * @see #StringEventDataRecorder
	 */
	public static synchronized StringEventDataRecorder createStringEventDataRecorder (final String metricName)
	throws IllegalMetricNameException {
		return (StringEventDataRecorder) createDataRecorder (sStringEventDataRecorderCreator, metricName);
	}
	

	public static synchronized TimestampDataRecorder createTimestampDataRecorder (final String metricName)
	throws IllegalMetricNameException {
		return (TimestampDataRecorder) createDataRecorder (sTimestampDataRecorderCreator, metricName);
	}
	
	public static synchronized PerIntervalCounterDataRecorder createPerIntervalCounterDataRecorder (final String metricName)
	throws IllegalMetricNameException {
		return (PerIntervalCounterDataRecorder) createDataRecorder (sPerIntervalCounterDataRecorderCreator, metricName);
	}

	/**
	 * The agent is looked up on every call. AgentNotAvailableException propagates to
	 * createDataRecorder, which falls back to a dummy recorder.
	 */
	private static IAgent getAgent ()
	throws AgentNotAvailableException
	{
		return AgentShim.getAgent ();
	}
	
	private static MetricRecordingAdministrator getMetricRecordingAdministrator ()
	throws  AgentNotAvailableException 
	{
		return getAgent ().IAgent_getMetricRecordingAdministrator ();
	}

	private static DataAccumulatorFactory getDataAccumulatorFactory ()
	throws AgentNotAvailableException 
	{
		return getAgent ().IAgent_getDataAccumulatorFactory ();
	}
	
	/**
	 * Synchronized on the class, like the public create methods, so lookup, type check and insert
	 * are one step. Two threads asking for the same name get the same instance.
	 */
	private static synchronized DataRecorder createDataRecorder (
			final IDataRecorderCreator creator, final String metricName) 
	throws IllegalMetricNameException {
		DataRecorder dataRecorder = null;
		
		// Null is rejected before the lookup because Hashtable does not accept null keys.
		if (metricName == null)
		{
			throw new IllegalMetricNameException (kNullMetricNameNotAllowedMessage);
		}
			
		try
		{
			//first, check to see if a DataRecorder by the given <VAR>metricName</VAR> already exists
			dataRecorder = (DataRecorder) fMetricNameToDataRecorderMap.get (metricName);
			// Casting null never throws, so an unknown name passes this check. A cached recorder
			// of another type throws here, before the removed check, so even a removed recorder of
			// another type keeps the name blocked.
			creator.IDataRecorderCreator_checkCast (dataRecorder);
			
			//if the data recorder is marked as removed, then treat it as if it's not in the hashtable
			if(dataRecorder != null && dataRecorder.isRemoved())
				dataRecorder = null;
			
		}
		catch (ClassCastException cce)
		{
			// Callers see this as an IllegalMetricNameException, the only checked exception the
			// create methods declare.
			throw new MetricNameAlreadyInUseException (
					MessageFormat.format (kMetricNameAlreadyInUseMessage, new String [] {metricName}));
		}
		
		// Null here means the name is new or its recorder was removed. The new recorder replaces
		// the removed one under the same key.
		if (dataRecorder == null)
		{
			try
			{
				// A badly formed name becomes ImproperlyFormattedMetricNameException, and a type
				// clash reported by the accumulator factory becomes
				// MetricNameAlreadyInUseException. Neither outcome is cached, so a retry runs the
				// creator again. A dummy is cached like any other recorder, so later requests for
				// that name return it.
				dataRecorder = creator.IDataRecorderCreator_createDataRecorder (metricName);
				
			}
			catch (BadlyFormedNameException bfne)
			{
				throw new ImproperlyFormattedMetricNameException (bfne.getMessage ());
			}
			catch (ConflictingTypesException cte)
			{
				throw new MetricNameAlreadyInUseException (cte.getMessage ());
			}
			catch (AgentNotAvailableException anae)
			{
				//just return a dummy recorder that will do nothing
				dataRecorder = new DummyDataRecorder (metricName);
			}
			
			//finally, add the new data recorder to the hashtable and return
			fMetricNameToDataRecorderMap.put (metricName, dataRecorder);
		}
		
		return dataRecorder;
	}
	
	// A data recorder creator instance knows how to check the type of a data
	// recorder object, or create a new data recorder object of its type.  It
	// is used by the createDataRecorder method above so we don't have duplicate
	// logic throughout the set of convenience methods.
	private static interface IDataRecorderCreator {
		/**
		 * Throws ClassCastException when the recorder is not this creator's type; null always
		 * passes.
		 */
		public abstract void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException;
		
		/**
		 * Gets the accumulator for the name from the agent's factory and wraps it. Either agent
		 * getter may throw AgentNotAvailableException before anything is built.
		 */
		public abstract DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException;
	}
	
	// implementation of data recorder creator interface for every event type.  
	// as we add a new type, create a class by following the pattern of 
	// existing classes and add an instance of the new class to the 
	// declarations near the beginning of this class
	
	private static final class LongAverageDataRecorderCreator implements IDataRecorderCreator {
		/**
		 * Only the cast matters here: it throws for a recorder of another type.
		 */
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final LongAverageDataRecorder r = (LongAverageDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			return new LongAverageDataRecorderImpl (
					getDataAccumulatorFactory ().getLongAverageDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class IntAverageDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final IntAverageDataRecorder r = (IntAverageDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			return new IntAverageDataRecorderImpl (
					getDataAccumulatorFactory ().getIntegerAverageDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class LongCounterDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final LongCounterDataRecorder r = (LongCounterDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			// Counter recorders are backed by the fluctuating counter accumulators.
			return new LongCounterDataRecorderImpl (
					getDataAccumulatorFactory ().getLongFluctuatingCounterDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class IntCounterDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final IntCounterDataRecorder r = (IntCounterDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			return new IntCounterDataRecorderImpl (
					getDataAccumulatorFactory ().getIntegerFluctuatingCounterDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class IntRateDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final IntRateDataRecorder r = (IntRateDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			return new IntRateDataRecorderImpl (
					getDataAccumulatorFactory ().getIntegerRateDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class StringEventDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final StringEventDataRecorder r = (StringEventDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			return new StringEventDataRecorderImpl (
					getDataAccumulatorFactory ().getStringEveryEventDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class TimestampDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final TimestampDataRecorder r = (TimestampDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			return new TimestampDataRecorderImpl (
					getDataAccumulatorFactory ().getTimestampDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	private static final class PerIntervalCounterDataRecorderCreator implements IDataRecorderCreator {
		public void IDataRecorderCreator_checkCast (final DataRecorder dataRecorder) throws ClassCastException
		{
			final PerIntervalCounterDataRecorder r = (PerIntervalCounterDataRecorder) dataRecorder;
		}

		public DataRecorder IDataRecorderCreator_createDataRecorder (final String metricName) throws BadlyFormedNameException,
				ConflictingTypesException, AgentNotAvailableException {
			// The per-interval recorder is backed by the long interval counter accumulator.
			return new PerIntervalCounterDataRecorderImpl (
					getDataAccumulatorFactory ().getLongIntervalCounterDataAccumulator (metricName), 
					getMetricRecordingAdministrator ());
		}
	}
	
	/**
	 * Uniform entry for lookup by type string. Each implementation forwards to one public create
	 * method, so it shares the cache, the synchronization and the type checks.
	 */
	private interface DataRecorderCreator {
		DataRecorder create(String metricName) throws IllegalMetricNameException;
	}
	
	// the following section provides a generic repository
	// for creating data recorder instances.
	// keys for the creator hash table are the same as the
	// keys for the metric types precisely so that we
	// can use the same keys for lookup
	public static final String kLongAverageDataRecorderType = "LongAverage";

	public static final String kIntAverageDataRecorderType = "IntAverage";
	
	public static final String kLongCounterDataRecorderType = "LongCounter";
	
	public static final String kIntCounterDataRecorderType = "IntCounter";
	
	public static final String kIntRateDataRecorderType = "IntRate";
	
	public static final String kStringEventDataRecorderType = "StringEvent";
	
	/**
	 * The capital S in "TimeStamp" does not matter: keys are lowercased when stored and when
	 * looked up.
	 */
	public static final String kTimestampDataRecorderType = "TimeStamp";
	
	public static final String kPerIntervalDataRecorderType = "PerIntervalCounter";
	
	/**
	 * Keys are the type constants lowercased. The map is filled once in the static block below and
	 * only read after that.
	 */
	private static final HashMap sCreatorHash = new HashMap ();
	/**
	 * sCreatorHash must stay declared above this block. Static initializers run in textual order,
	 * so moving the declaration below would leave it null here.
	 */
	static 
	{
		sCreatorHash.put (kLongAverageDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createLongAverageDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kIntAverageDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createIntAverageDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kLongCounterDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createLongCounterDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kIntCounterDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createIntCounterDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kIntRateDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createIntRateDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kStringEventDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createStringEventDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kTimestampDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createTimestampDataRecorder (metricName);
			}
		});
		sCreatorHash.put (kPerIntervalDataRecorderType.toLowerCase(), new DataRecorderCreator ()
		{
			public DataRecorder create (String metricName) throws IllegalMetricNameException
			{
				return createPerIntervalCounterDataRecorder (metricName);
			}
		});
	}
	
	/**
	 * The type is matched case-insensitively: "IntAverage", "intaverage" and "INTAVERAGE" all
	 * reach createIntAverageDataRecorder. A null type throws NullPointerException from
	 * toLowerCase. An unknown type throws IllegalMetricTypeException with the type as its message.
	 * This method takes no lock itself; the forwarded create call does.
	 */
	public static DataRecorder createDataRecorderForType (final String type, String metricName) 
	throws IllegalMetricNameException, IllegalMetricTypeException
	{
		final DataRecorderCreator creator = (DataRecorderCreator) sCreatorHash.get (type.toLowerCase());
		if (null == creator)
		{
			throw new IllegalMetricTypeException (type);
		}
		return creator.create (metricName);
	}
	
}
