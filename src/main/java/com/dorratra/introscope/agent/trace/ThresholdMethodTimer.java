package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Timer Tracer that measures the invocation time of methods and divides calls
 * into those which are below the threshold, and those which are above the
 * threshold, counting each group separately.
 */
public final class ThresholdMethodTimer extends ASingleInstanceTracerFactory {

  /**
   * The time (in msecs) used to divide the two measures. This is initialized
   * in the constructor.
   */
  private final int fThresholdInMillis;
  
  /**
   * Rate of calls at or under the threshold.
   */
  private IIntegerRateDataAccumulator fUnderThresholdRate;
  
  /**
   * Rate of calls over the threshold.
   */
  private IIntegerRateDataAccumulator fOverThresholdRate;

  /**
   * Constructs a Timer that counts invocations over and under the threshold.
   * 
   * @param agent    The agent associated with this Timer
   * @param params   The tracer parameters, including "threshold"
   * @param probe    The probe identification
   * @param sampleTracedObject A sample of the traced object
   */
  public ThresholdMethodTimer(IAgent                  agent,
                       AttributeListing		params,
                       ProbeIdentification    probe,
                       Object                 sampleTracedObject)
  {
    super(agent, params, probe, sampleTracedObject);
    
    // Default -1 when "threshold" is absent: any elapsed time of 0 or more is then over the
    // threshold.
    fThresholdInMillis = super.getIntegerParameter("threshold", -1);
    Assertion.wilyAssert(false);
  }
  
  /**
   * Reentrancy level kNone is fixed here rather than calculated from the parameters.
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
      // does not allow re-entrancy.
	  return ReentrancyLevel.kNone;
  }
  
  public boolean ITracerFactory_isShutoff()
  {
      // never fully shut off.
      return false;
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    data.storeWallClockStartTime();
  }

  /**
   * Compares the elapsed time with the threshold and counts the invocation
   * in the matching rate.
   */
  public void ITracer_finishTrace(int tracerIndex,
                           InvocationData data)
  {
	IIntegerRateDataAccumulator rate = null;
	
	// The comparison is strict, so a call taking exactly the threshold (e.g. 500 ms with threshold
	// 500) counts as under.
	if (data.getWallClockElapsedTime() > fThresholdInMillis)
	{
		rate = getOverThresholdRate(data);
	}
	else
	{
		rate = getUnderThresholdRate(data);
	}
	
	// do something now to increment the counter.
	if (!rate.IDataAccumulator_isShutOff())
	{
		rate.IIntegerRateDataAccumulator_addSingleIncident();
	}
  }

  private final IIntegerRateDataAccumulator 
  	getOverThresholdRate
	(
		InvocationData data
	) 
  {
    // Double-checked lazy creation; the fields are not volatile, so this relies on the factory
    // returning a usable accumulator for the name even if two threads both create one.
    if (super.canUseCaching())
    {
      if (fOverThresholdRate == null)
      {
        synchronized(this)
        {
          if (fOverThresholdRate == null)
          {
            fOverThresholdRate = createOverThresholdRate(getFormattedName());
          }
        }
      }
      return fOverThresholdRate;
    }
    else
    {
      return createOverThresholdRate(formatParameterizedName(data));
    }
  }

  /**
   * Creates the rate accumulator for over-threshold responses.
   * @param formattedName
   * @return the data accumulator, of course.
   */
  private final IIntegerRateDataAccumulator 
  	createOverThresholdRate(String formattedName) 
  {
  	// Metric name is the formatted name plus ":Over Threshold Count", e.g. "X" becomes "X:Over
  	// Threshold Count".
  	StringBuffer name = new StringBuffer(32);
  	name.append(formattedName);
  	name.append(":");
  	name.append("Over Threshold Count");
  	
    return super.getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(name.toString());
  }

  public IIntegerRateDataAccumulator getUnderThresholdRate(InvocationData data)
  {
    if (super.canUseCaching())
    {
      if (fUnderThresholdRate == null)
      {
        synchronized (this)
        {
          if (fUnderThresholdRate == null)
          {
          	fUnderThresholdRate = createUnderThresholdRate(getFormattedName());
          }
        }
      }
      return fUnderThresholdRate;
    }
    else
    {
      return createUnderThresholdRate(formatParameterizedName(data));
    }
  	
  }

  /**
   * Creates the under-threshold rate. 
   * @param formattedName
   * @return the rate accumulator.
   */
  private final IIntegerRateDataAccumulator 
  	createUnderThresholdRate
  	(
  		String formattedName
  	)
  {
  	StringBuffer name = new StringBuffer(32);
  	name.append(formattedName);
  	name.append(":");
  	name.append("Under Threshold Count");
  	
    return super.getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(name.toString());
  }
}
