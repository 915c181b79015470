package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class which represents the data of a component in a transaction trace.
 */
public class TransactionComponentData implements Externalizable, IEventDataNode {

  private static final long serialVersionUID = 6882718901468459490L;

  /**
   * Useful for saving space.
   */
  public static final TransactionComponentData[] kNoCalledComponents = new TransactionComponentData[0];

  /**
   * Useful for saving space.
   */
  public static final HashMap kNoParameters = new HashMap(1);

  /**
   * @see #getResource()
   */
  private String fResource;

  /**
   * @see #getStartTime
   */
  private long fStartTime;

  /**
   * @see #getTimeZone()
   */
  private String fTimeZone;

  /**
   * @see #getDuration()
   */
  private long fDuration;

  /**
   * @see #getParameters()
   */
  private Map fParameters;

  /**
   * @see #getSubNodes()
   */
  private TransactionComponentData[] fCalledComponents;

  /**
   * Used to cache the hash calculated by hashCode().
   */
  private transient int fHashCode;

  private transient int fMagnitude;

  static public final int kMillisecData = 0;
  static public final int kMicrosecData = 1;
  static public final int kNanosecData = 2;

  static public final String kDataCreationKey = "DataCreationType";

  private int fDataCreationGranularity = kMillisecData;

  public transient List tempChildren;

  /**
   * Number of called components announced by the stream, used only while reading.
   */
  private transient int fAnnouncedCalledComponentCount;

  /**
   * Initial length of the called components array while reading; it grows as children arrive.
   */
  private static final int kInitialCalledComponentCapacity = 16;

  /**
   * Constructs an empty TransactionComponentData with a magnitude of 1.
   */
  public TransactionComponentData() {
    fMagnitude = 1;
  }

  /**
   * Each factory builds through the matching constructor and then sets the unit, so startTime and
   * duration must already be in that unit.
   */
  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime,
      long duration) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime,
      long duration) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime,
      long duration) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);
    res.setDataCreationType(kNanosecData);
    return res;
  }

  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime,
      long duration, Map parameters) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime,
      long duration, Map parameters) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime,
      long duration, Map parameters) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
    res.setDataCreationType(kNanosecData);
    return res;
  }

  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime,
      long duration, HashMap parameters) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime,
      long duration, HashMap parameters) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime,
      long duration, HashMap parameters) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
    res.setDataCreationType(kNanosecData);
    return res;
  }

  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime,
      long duration, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime,
      long duration, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime,
      long duration, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents);
    res.setDataCreationType(kNanosecData);
    return res;
  }

  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters,
        calledComponents);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters,
        calledComponents);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, String timeZone,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, timeZone, duration, parameters,
        calledComponents);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, String timeZone,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, timeZone, duration, parameters,
        calledComponents);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters,
        calledComponents);
    res.setDataCreationType(kNanosecData);
    return res;
  }

  /**
   * A magnitude of zero or less here is derived from the first called component, as in the
   * constructor.
   */
  public static TransactionComponentData createMicroSecTransactionComponentData(String resource, int magnitude, long startTime,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters,
        calledComponents);
    res.setDataCreationType(kMicrosecData);
    return res;
  }

  public static TransactionComponentData createMilliSecTransactionComponentData(String resource, int magnitude, long startTime,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters,
        calledComponents);
    res.setDataCreationType(kMillisecData);
    return res;
  }

  public static TransactionComponentData createNanoSecTransactionComponentData(String resource, int magnitude, long startTime,
      long duration, Map parameters, TransactionComponentData[] calledComponents) {
    TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters,
        calledComponents);
    res.setDataCreationType(kNanosecData);
    return res;
  }


  /**
   * Constructs a TransactionComponentData based only on boundary only transaction data.
   */
  public TransactionComponentData(String resource, HashMap params, BoundaryOnlyTransactionData[] bundledTransactions) {

    Assertion.wilyAssert(false);

    // The resource name had better be non-null
    if (resource == null) {
      // The resource is never left null. hashCode, equals and writeSelf dereference it.
      fResource = "";
    } else {
      fResource = resource;
    }

    fParameters = new HashMap(params);
    // Convert to String
    String dataCreationType = (new Integer(getDataCreationType())).toString();
    fParameters.put(kDataCreationKey, dataCreationType);

    fCalledComponents = bundledTransactions;

    // Make sure the parameter values aren't null.
    fParameters = (fParameters == null) ? kNoParameters : fParameters;
  }

  /**
   * Constructs a TransactionComponentData with no parameters and no sub components
   * 
   * @param resource
   *          The name of this sub trace.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, long startTime, long duration) {
    this(resource, startTime, duration, kNoParameters, kNoCalledComponents);
  }

  /**
   * Constructs a TransactionComponentData with no sub components
   * 
   * @param resource
   *          The name of this sub trace.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, long startTime, long duration, Map parameters) {
    this(resource, startTime, duration, parameters, kNoCalledComponents);
  }

  /**
   * Constructs a TransactionComponentData
   * 
   * @param resource
   *          The name of this sub trace.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, long startTime, long duration, HashMap parameters) {
    this(resource, startTime, duration, parameters, kNoCalledComponents);
  }

  /**
   * Constructs a TransactionComponentData with no parameters.
   * 
   * @param resource
   *          The name of this sub trace.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, long startTime, long duration, TransactionComponentData[] calledComponents) {
    this(resource, startTime, duration, kNoParameters, calledComponents);
  }

  /**
   * Constructs a TransactionComponentData with a fixed magnitude of 5000.
   * 
   * @param resource
   *          The name of this sub trace.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, long startTime, long duration, Map parameters,
      TransactionComponentData[] calledComponents) {
    // Magnitude 5000 is passed as a positive value, so it is kept as given rather than derived
    // from the children.
    this(resource, 5000, startTime, duration, parameters, calledComponents);
  }

  /**
   * Constructs a TransactionComponentData with a fixed magnitude of 5000.
   * 
   * @param resource
   *          The name of this sub trace.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, long startTime, String timeZone, long duration, Map parameters,
      TransactionComponentData[] calledComponents) {
    this(resource, 5000, startTime, timeZone, duration, parameters, calledComponents);
  }

  /**
   * Constructs a TransactionComponentData
   * 
   * @param resource
   *          The name of this sub trace.
   * @param magnitude
   *          The magnitude of this component. If we supply a nonpositive value, we assign a magnitude that is one more than that of
   *          the first component in calledComponents, if there is one, otherwise we assign a magnitude of 1.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, int magnitude, long startTime, String timeZone, long duration, Map parameters,
      TransactionComponentData[] calledComponents) {
    Assertion.wilyAssert(false);

    // The resource name had better be non-null
    if (resource == null) {
      fResource = "";
    } else {
      fResource = resource;
    }

    fStartTime = startTime;
    fTimeZone = timeZone;
    fDuration = duration;
    // The caller's map is copied, so adding kDataCreationKey does not change it. At this point
    // getDataCreationType still returns the field's default (milliseconds). The factory methods
    // then overwrite both the field and this entry.
    fParameters = new HashMap(parameters);
    // Convert to String
    String dataCreationType = (new Integer(getDataCreationType())).toString();
    fParameters.put(kDataCreationKey, dataCreationType);
    fCalledComponents = calledComponents;

    ensureNonNullValues();

    // A nonpositive magnitude is derived from the first child. For example, a first child with
    // magnitude 3 gives 4. With no usable first child, it is 1.
    if (magnitude <= 0) {
      if (fCalledComponents.length > 0 && fCalledComponents[0] != null) {
        fMagnitude = fCalledComponents[0].getMagnitude() + 1;
      } else {
        fMagnitude = 1;
      }
    } else {
      fMagnitude = magnitude;
    }
  }

  /**
   * Constructs a TransactionComponentData
   * 
   * @param resource
   *          The name of this sub trace.
   * @param magnitude
   *          The magnitude of this component. If we supply a nonpositive value, we assign a magnitude that is one more than that of
   *          the first component in calledComponents, if there is one, otherwise we assign a magnitude of 1.
   * @param startTime
   *          The start time of this trace.
   * @param duration
   *          The duration of this trace.
   */
  public TransactionComponentData(String resource, int magnitude, long startTime, long duration, Map parameters,
      TransactionComponentData[] calledComponents) {
    Assertion.wilyAssert(false);

    // The resource name had better be non-null
    if (resource == null) {
      fResource = "";
    } else {
      fResource = resource;
    }

    fStartTime = startTime;
    fDuration = duration;
    fParameters = new HashMap(parameters);
    // Convert to String
    String dataCreationType = (new Integer(getDataCreationType())).toString();
    fParameters.put(kDataCreationKey, dataCreationType);
    fCalledComponents = calledComponents;

    ensureNonNullValues();

    if (magnitude <= 0) {
      if (fCalledComponents.length > 0 && fCalledComponents[0] != null) {
        fMagnitude = fCalledComponents[0].getMagnitude() + 1;
      } else {
        fMagnitude = 1;
      }
    } else {
      fMagnitude = magnitude;
    }
  }

  /**
   * Keeps the field and the kDataCreationKey parameter in step. Readers rebuild granularity from
   * the parameter, so the two must not diverge.
   */
  private void setDataCreationType(int type) {
    fDataCreationGranularity = type;
    String dataCreationType = (new Integer(type)).toString();
    fParameters.put(kDataCreationKey, dataCreationType);
  }

  public int getDataCreationType() {
    return fDataCreationGranularity;
  }

  public int getMagnitude() {
    return fMagnitude;
  }

  /**
   * Replaces a null map or array with the shared empty instances, so later code can call size()
   * and length without null checks.
   */
  private void ensureNonNullValues() {
    // Make sure the parameter values aren't null.
    fParameters = (fParameters == null) ? kNoParameters : fParameters;
    fCalledComponents = (fCalledComponents == null) ? kNoCalledComponents : fCalledComponents;
  }

  public Map getParameters() {
    return fParameters;
  }

  /**
   * Returns the name of the URI/location being traced.
   * 
   * @return The name of the URI/location being traced. Will not be <code>null</code>.
   */
  public String getResource() {
    return fResource;
  }

  public void setResource(String resource) {
    fResource = resource;
  }

  /**
   * Returns the system time in millisecs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   * 
   * @return The system time in millisecs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   */
  public long getStartTime() {
    return getStartTimeInMillisecs();
  }

  /**
   * Returns the time zone of this trace.
   * 
   * @return The time zone of this trace, or <code>null</code> if none was given.
   */
  public String getTimeZone() {
    return fTimeZone;
  }

  /**
   * Returns the total duration of this trace (in millisecs). This number includes the duration calculated for any called traces
   * as well.
   * 
   * @return The total duration of this trace (in millisecs).
   */
  public long getDuration() {
    return getDurationInMillisecs();
  }

  /**
   * Returns the system time in millisecs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   * 
   * @return The system time in millisecs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   */
  public long getStartTimeInMillisecs() {
    // Stored values are in the unit named by fDataCreationGranularity. Converting down uses
    // integer division, which truncates. For example, 2,500,000 ns gives 2 ms and 1,999 µs gives 1
    // ms.
    if (fDataCreationGranularity == kMillisecData) {
      return fStartTime;
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return fStartTime / 1000;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return fStartTime / (long) Math.pow(10, 6);
    }

    return fStartTime;
  }

  /**
   * Returns the system time in micro secs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   * 
   * @return The system time in micro secs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   */
  public long getStartTimeInMicrosecs() {
    if (fDataCreationGranularity == kMillisecData) {
      return fStartTime * 1000;
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return fStartTime;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return fStartTime / 1000;
    }

    return fStartTime;
  }

  /**
   * Returns the system time in nano secs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   * 
   * @return The system time in nano secs since "00:00:00:00000 GMT Jan 1, 1970" when this trace began.
   */
  public long getStartTimeInNanosecs() {
    // Converting up multiplies by 10^6 or 1000 with no overflow check.
    if (fDataCreationGranularity == kMillisecData) {
      return fStartTime * (long) Math.pow(10, 6);
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return fStartTime * 1000;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return fStartTime;
    }

    return fStartTime;
  }

  /**
   * Returns the total duration of this trace (in millisecs). This number includes the duration calculated for any called traces
   * as well.
   * 
   * @return The total duration of this trace (in millisecs).
   */
  public long getDurationInMillisecs() {
    if (fDataCreationGranularity == kMillisecData) {
      return fDuration;
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return fDuration / 1000;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return fDuration / (long) Math.pow(10, 6);
    }

    return fDuration;
  }

  /**
   * Returns the total duration of this trace (in micro secs). This number includes the duration calculated for any called traces
   * as well.
   * 
   * @return The total duration of this trace (in micro secs).
   */
  public long getDurationInMicrosecs() {
    if (fDataCreationGranularity == kMillisecData) {
      return fDuration * 1000;
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return fDuration;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return fDuration / 1000;
    }

    return fDuration;
  }

  /**
   * Returns the total duration of this trace (in nano secs). This number includes the duration calculated for any called traces
   * as well.
   * 
   * @return The total duration of this trace (in nano secs).
   */
  public long getDurationInNanosecs() {
    if (fDataCreationGranularity == kMillisecData) {
      return fDuration * (long) Math.pow(10, 6);
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return fDuration * 1000;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return fDuration;
    }

    return fDuration;
  }

  /**
   * Gets the net time spent in this trace by subtracting out the durations of any trace bundled inside this one.
   * 
   * @return The duration that is not stored inside this traces bundled traces.
   */
  public long getNetDurationInMillisecs() {
    long netDuration = getNetDurationInternal();

    if (fDataCreationGranularity == kMillisecData) {
      return netDuration;
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return netDuration / 1000;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return netDuration / (long) Math.pow(10, 6);
    }

    return netDuration;
  }

  /**
   * Gets the net time spent in this trace by subtracting out the durations of any trace bundled inside this one.
   * 
   * @return The duration that is not stored inside this traces bundled traces.
   */
  public long getNetDurationInMicrosecs() {
    long netDuration = getNetDurationInternal();

    if (fDataCreationGranularity == kMillisecData) {
      return netDuration * 1000;
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return netDuration;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return netDuration / 1000;
    }

    return netDuration;
  }

  /**
   * Gets the net time spent in this trace by subtracting out the durations of any trace bundled inside this one.
   * 
   * @return The duration that is not stored inside this traces bundled traces.
   */
  public long getNetDurationInNanosecs() {
    long netDuration = getNetDurationInternal();

    if (fDataCreationGranularity == kMillisecData) {
      return netDuration * (long) Math.pow(10, 6);
    }

    if (fDataCreationGranularity == kMicrosecData) {
      return netDuration * 1000;
    }

    if (fDataCreationGranularity == kNanosecData) {
      return netDuration;
    }

    return netDuration;
  }

  /**
   * Returns the set of transaction trace parameter names. If there are no parameters returns an empty set. The set is in no
   * particular order.
   * 
   * @return The set of transaction trace parameter names.
   */
  public Set getParameterNames() {
    // A read-only view: changes to the parameters show through it, but the set itself cannot be
    // modified.
    return Collections.unmodifiableSet(fParameters.keySet());
  }

  /**
   * Returns a value for this parameter.
   * 
   * @param name
   *          The name of a parameter for which to get a value.
   * @return The value for the given name. If the given parameter name is not for one of this component's parameters, or the
   *         parameter value is <code>null</code>, then returns <code>null</code>.
   */
  public String getParameterValue(String name) {
    // Values are cast to String. A non-String value put through setParameters would throw
    // ClassCastException here.
    return (String) fParameters.get(name);
  }

  public void setParameterValue(String name, String value) {
    fParameters.put(name, value);
  }

  /**
   * The given map itself is kept, not copied, and receives the kDataCreationKey entry.
   */
  public void setParameters(Map param) {
    fParameters = param;
    // Convert to String
    String dataCreationType = (new Integer(getDataCreationType())).toString();
    fParameters.put(kDataCreationKey, dataCreationType);
  }

  public void setSubNodes(TransactionComponentData[] calledData) {
    fCalledComponents = calledData;
  }

  /**
   * Returns the sub traces called by this component.
   * 
   * @return The array of sub components.
   */
  public TransactionComponentData[] getSubNodes() {
    return fCalledComponents;
  }

  public int getCalledComponentCount() {
    return fCalledComponents.length;
  }

  public TransactionComponentData getCalledComponent(int index) {
    return fCalledComponents[index];
  }

  // ==================================================================
  // For IEventDataNodeImplementation
  // ==================================================================
  /* inherit doc */
  public int getSubNodeCount() {
    return fCalledComponents.length;
  }

  /* inherit doc */
  public IEventDataNode getSubNode(int index) {
    return fCalledComponents[index];
  }

  /**
   * Gets the net time spent in this trace by subtracting out the durations of any trace bundled inside this one.
   * 
   * @return The duration that is not stored inside this traces bundled traces.
   */
  public long getNetDuration() {
    return getNetDurationInMillisecs();
  }

  /**
   * Gets the net time spent in this trace by subtracting out the durations of any trace bundled inside this one, in this
   * component's own time unit.
   * 
   * @return The duration that is not stored inside this traces bundled traces.
   */
  private long getNetDurationInternal() {
    long calledComponentDuration = 0;
    // Compute the total time for the called components
    if (fCalledComponents != null && fCalledComponents.length > 0) {
      for (int i = 0; i < fCalledComponents.length; i++) {

        // Each child converts itself into the parent's unit, so children may use a different
        // granularity than the parent.
        if (getDataCreationType() == kMillisecData) {
          calledComponentDuration += fCalledComponents[i].getDurationInMillisecs();
        } else if (getDataCreationType() == kMicrosecData) {
          calledComponentDuration += fCalledComponents[i].getDurationInMicrosecs();
        } else if (getDataCreationType() == kNanosecData) {
          calledComponentDuration += fCalledComponents[i].getDurationInNanosecs();
        }
      }
    }
    // The children are summed in this node's own unit before subtracting. For example, a
    // nanosecond parent of 5,000,000 with a millisecond child of 2 gives 5,000,000 − 2,000,000 =
    // 3,000,000 ns. The result is negative if the children outlast the parent.
    long netDuration = fDuration - calledComponentDuration;
    return netDuration;
  }

  /**
   * Return a string that describes the component. If the component has a URL parameter, the value of the parameter is returned,
   * otherwise the resource name associated with this component is returned. If the label starts with "Apps", the part up to
   * and including the "URLs" segment is removed.
   * 
   * @return The description
   */
  public String getDescription() {
    // Prefers a non-blank URL parameter over the resource. A label such as "Apps|Shop|URLs|/cart"
    // becomes "/cart". The one extra character after "URLs" is taken to be a separator. If the cut
    // fails, the label is kept as it is.
    String label = getParameterValue("URL");

    if (label == null || label.trim().equals("")) {
      label = getResource();
    }

    if (label.startsWith("Apps")) {
      String urlSegment = "URLs";
      int urlSegmentStart = label.indexOf(urlSegment);
      try {
        label = label.substring(urlSegmentStart + urlSegment.length() + 1);
      } catch (IndexOutOfBoundsException ex) {
        // keep the label unchanged
      }
    }

    return label;
  }

  /**
   * Externalization for this class. The format for the output is specific to the implementation of this class and is not
   * guaranteed to be constant over time.
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void write(DataOutput out) throws IOException {
    writeInternal(out);
  }

  /**
   * Static factory method. Returns a new TransactionComponentData read from <code>in</code>. Will never return <code>null</code>.
   */
  public static TransactionComponentData read(DataInput in) throws IOException {
    TransactionComponentData data = new TransactionComponentData();
    data.readInternal(in);
    return data;
  }


  /**
   * Externalization for this class. The format for the output is specific to the implementation of this class and is not
   * guaranteed to be constant over time.
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    writeInternal(out);
  }

  /**
   * Externalization for this class. The format for the output is specific to the implementation of this class and is not
   * guaranteed to be constant over time.
   * 
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    readInternal(in);
  }

  /**
   * Add key values for correlation into the given Set.
   * 
   */
  void addCorrelationKeys(Set keys) {
    LinkedList stack = new LinkedList();
    stack.addLast(this);
    while (!stack.isEmpty()) {
      TransactionComponentData current = (TransactionComponentData) stack.removeLast();
      current.addCorrelationKeys2(keys);
      int calledTraceCount = current.getSubNodeCount();
      for (int i = 0; i < calledTraceCount; ++i) {
        TransactionComponentData calledComponentData = current.getCalledComponent(i);
        stack.addLast(calledComponentData);
      }
    }
  }

  /**
   * Implementation that just handles this instance.
   */
  private void addCorrelationKeys2(Set keys) {
    Iterator parameters = fParameters.keySet().iterator();
    while (parameters.hasNext()) {
      String parameter = parameters.next().toString();
      // Only parameters whose names start with "Cor" become keys, in the form "name:value". The
      // value is first passed through StringUtils.stripQuerySpecialChars.
      if (parameter.startsWith("Cor")) {
        StringBuffer keyValuePair = new StringBuffer();
        keyValuePair.append(parameter);
        keyValuePair.append(':');
        String value = StringUtils.stripQuerySpecialChars(getParameterValue(parameter));
        keyValuePair.append(value);
        keys.add(keyValuePair.toString());
      }
    }
  }

  /**
   * Writes the component tree depth first, each node followed by its children.
   */
  public void writeInternal(DataOutput out) throws IOException {
    // Children are pushed in reverse, so the first child is popped and written first. This gives a
    // preorder (node, then each child's subtree in order) that readInternal depends on. Changing
    // the order breaks reading.
    LinkedList stack = new LinkedList();
    stack.addLast(this);
    while (true) {
      TransactionComponentData current = (TransactionComponentData) stack.removeLast();
      TransactionComponentData[] children = writeSelf(current, out);
      for (int i = children.length - 1; i >= 0; --i) {
        stack.addLast(children[i]);
      }
      if (stack.isEmpty()) {
        break;
      }
    }
  }

  /**
   * Rebuilds the tree in the same preorder that writeInternal produces. The stack holds two kinds
   * of entry. A TransactionComponentData means "read this node's own fields next." A
   * TTCalledComponentData means "create and read the next child of its owner." Each time a child
   * is created, its cursor is pushed back under the child, so that child's whole subtree is read
   * before its next sibling.
   */
  private void readInternal(DataInput in) throws IOException {
    LinkedList stack = new LinkedList();
    stack.addLast(this);
    while (true) {
      Object top = stack.removeLast();
      if (top instanceof TransactionComponentData.TTCalledComponentData) {
        TTCalledComponentData ttcc = (TTCalledComponentData) top;
        // The cursor advances even when no child remains, so a finished cursor is simply dropped:
        // it is not pushed back.
        int index = ttcc.fNextIndex++;
        TransactionComponentData[] calledComponents = ttcc.fCalledComponents;
        if (index < ttcc.fCount) {
          // The array starts at no more than 16 slots and doubles until it reaches the announced
          // count. For example, a count of 40 gives 16, then 32, then 40. A huge count in the
          // stream therefore costs nothing until children actually arrive.
          if (index == calledComponents.length) {
            int newLength = (int) Math.min((long) calledComponents.length * 2, (long) ttcc.fCount);
            TransactionComponentData[] grown = new TransactionComponentData[newLength];
            System.arraycopy(calledComponents, 0, grown, 0, calledComponents.length);
            calledComponents = grown;
            ttcc.fCalledComponents = grown;
            // The owner must see the new array as well, or it would keep the old, shorter array
            // with the later children missing.
            ttcc.fOwner.fCalledComponents = grown;
          }
          TransactionComponentData child = new TransactionComponentData();
          calledComponents[index] = child;
          // The cursor goes under the child, so the child and its descendants are read first and
          // the next sibling is read afterwards.
          stack.addLast(ttcc);
          stack.addLast(child);
        }
      } else if (top instanceof TransactionComponentData) {
        TransactionComponentData current = (TransactionComponentData) top;
        // realizeSelf has already read this node's own fields and its child count. Its children
        // are read one by one through this cursor.
        TTCalledComponentData ttcc = new TTCalledComponentData();
        ttcc.fOwner = current;
        ttcc.fCalledComponents = realizeSelf(current, in);
        ttcc.fCount = current.fAnnouncedCalledComponentCount;
        stack.addLast(ttcc);
      }
      if (stack.isEmpty()) {
        break;
      }
    }
  }

  /**
   * Used only in readInternal(), to track the children still to be read.
   */
  private static class TTCalledComponentData {
    /**
     * @see "TransactionComponentData.fCalled..."
     */
    public TransactionComponentData[] fCalledComponents;
    /**
     * The component whose children are being read.
     */
    public TransactionComponentData fOwner;
    /**
     * Total number of children to be read.
     */
    public int fCount;
    /**
     * Pointer to the next element involved parsing an array.
     */
    public int fNextIndex;
  }

  /**
   * Write just a TCompData (not it's children).
   * 
   * @param data
   *          The instance to be written.
   * @param out
   *          Where to write.
   * @return The array of children for further processing.
   */
  private TransactionComponentData[] writeSelf(TransactionComponentData data, DataOutput out) throws IOException {
    out.writeUTF(data.fResource);
    out.writeLong(data.fStartTime);
    out.writeLong(data.fDuration);
    out.writeInt(data.fParameters.size());
    Iterator iterator = data.fParameters.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      out.writeUTF((String) entry.getKey());
      // A null value is written as an empty string, so it is read back as "" and never as null.
      if (entry.getValue() != null) {
        out.writeUTF((String) entry.getValue());
      } else {
        out.writeUTF("");
      }
    }

    out.writeInt(data.fCalledComponents.length);
    return data.fCalledComponents;
  }

  /**
   * Read just a TCompData (not it's children).
   * 
   * @param in
   *          Where to read.
   * @return The array of children for further processing.
   */
  private TransactionComponentData[] realizeSelf(TransactionComponentData self, DataInput in) throws IOException {
    self.fResource = CanonicalObjectPool.getCanonicalString(in.readUTF());
    self.fStartTime = in.readLong();
    self.fDuration = in.readLong();
    int parameterCount = in.readInt();
    if (parameterCount < 0) {
      throw new IOException("Invalid parameter count: " + parameterCount);
    }
    // With no parameters, the node shares the single kNoParameters map.
    self.fParameters = (parameterCount == 0) ? kNoParameters : new HashMap();
    for (int i = 0; i < parameterCount; ++i) {
      String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
      String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
      self.fParameters.put(key, value);
    }

    // Granularity is recovered from the parameter map. If the key is absent or holds an unknown
    // value, the node falls back to milliseconds. A non-numeric value makes Integer.parseInt throw
    // NumberFormatException.
    String val = (String) self.fParameters.get(kDataCreationKey);
    if (val != null) {
      int creationType = Integer.parseInt(val);
      if (creationType == kMillisecData || creationType == kMicrosecData || creationType == kNanosecData) {
        self.fDataCreationGranularity = creationType;
      } else {
        self.fDataCreationGranularity = kMillisecData;
      }
    } else {
      self.fDataCreationGranularity = kMillisecData;
    }

    int calledComponentCount = in.readInt();
    // Negative counts are rejected before any allocation or use as a loop bound.
    if (calledComponentCount < 0) {
      throw new IOException("Invalid called component count: " + calledComponentCount);
    }
    self.fAnnouncedCalledComponentCount = calledComponentCount;
    self.fCalledComponents = (calledComponentCount == 0) ? kNoCalledComponents
        : new TransactionComponentData[Math.min(calledComponentCount, kInitialCalledComponentCapacity)];
    return self.fCalledComponents;
  }

  /**
   * Helper method for hashCode.
   */
  private int basicHashCode() {
    int hashCode = 0;
    hashCode = fResource.hashCode();
    hashCode = HashCodeUtils.accumulateHashCode(hashCode, fStartTime);
    hashCode = HashCodeUtils.accumulateHashCode(hashCode, fDuration);
    hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParameters.size());
    hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParameters.hashCode());
    hashCode = HashCodeUtils.accumulateHashCode(hashCode, fDataCreationGranularity);
    return hashCode;
  }

  /**
   * Combines the basic hashes of every node, visiting the last child first. If the receiver's
   * fHashCode is already nonzero, that cached value is returned without walking the tree. Only
   * the receiver's cache is stored here.
   */
  public int hashCode() {
    int hashCode = 0;
    LinkedList stack = new LinkedList();
    stack.addLast(this);
    while (!stack.isEmpty()) {
      TransactionComponentData current = (TransactionComponentData) stack.removeLast();
      int currentHashCode = current.fHashCode;
      if (currentHashCode != 0 && current == this) {
        return currentHashCode;
      }
      currentHashCode = current.basicHashCode();
      hashCode = HashCodeUtils.accumulateHashCode(hashCode, currentHashCode);
      int calledTraceCount = current.getCalledComponentCount();
      for (int i = 0; i < calledTraceCount; ++i) {
        TransactionComponentData calledComponentData = current.getCalledComponent(i);
        stack.addLast(calledComponentData);
      }
    }
    fHashCode = hashCode;
    return hashCode;
  }

  /**
   * Compares one node's own fields and child count only. equals walks the children.
   */
  private boolean basicEquals(TransactionComponentData tcd) {
    return tcd.fDuration == fDuration && tcd.fStartTime == fStartTime && tcd.fResource.equals(fResource)
        && tcd.fCalledComponents.length == fCalledComponents.length && tcd.fParameters.equals(fParameters)
        && tcd.fDataCreationGranularity == fDataCreationGranularity;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TransactionComponentData)) {
      return false;
    }
    TransactionComponentData tcd = (TransactionComponentData) o;
    // Entries are pushed as (other, this) pairs, so each pair of removeLast calls gets this side
    // first and then the matching node of the other tree. Children are pushed in the same pairing.
    // The equal child counts checked by basicEquals keep the indexing in range.
    LinkedList stack = new LinkedList();
    stack.addLast(tcd);
    stack.addLast(this);
    while (!stack.isEmpty()) {
      TransactionComponentData tcd1 = (TransactionComponentData) stack.removeLast();
      TransactionComponentData tcd2 = (TransactionComponentData) stack.removeLast();
      if (!tcd1.basicEquals(tcd2)) {
        return false;
      }
      int calledTraceCount = tcd1.getCalledComponentCount();
      for (int i = 0; i < calledTraceCount; ++i) {
        TransactionComponentData calledComponentData2 = tcd2.getCalledComponent(i);
        stack.addLast(calledComponentData2);
        TransactionComponentData calledComponentData1 = tcd1.getCalledComponent(i);
        stack.addLast(calledComponentData1);
      }
    }
    return true;
  }


  /**
   * Return true if this represents a servlet request.
   * 
   * @return True if this request represents a servlet, false otherwise.
   */
  public boolean isServlet() {
    // Case-insensitive substring test on the resource name.
    return fResource.toLowerCase().indexOf("servlet") > -1;
  }
}
