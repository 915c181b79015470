package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Default implementation of the ITemporaryInstrumentationCriteria interface.
 */
public class TemporaryInstrumentationCriteria implements ITemporaryInstrumentationCriteria, Externalizable {

  /**
   * Default constructor, needed for reflection based creation and de-serialization.
   */
  public TemporaryInstrumentationCriteria() {}

  /**
   * Creates an instance with the given duration.
   */
  public TemporaryInstrumentationCriteria(long duration) {
    // The duration's unit is whatever the caller uses; it is stored unchecked, so zero and
    // negative values are kept as given.
    super();
    fDuration = duration;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationCriteria#getDuration()
   */
  public long getDuration() {
    return fDuration;
  }

  /**
   * The external form is a single long; readExternal must read exactly what is written here, in
   * the same order.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeLong(fDuration);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Called on an instance made by the no-arg constructor, so fDuration stays 0 until this runs.
    fDuration = in.readLong();
  }

  /**
   * Duration of this TemporaryInstrumentationCriteria.
   */
  private long fDuration;
  private static final long serialVersionUID = -3518290156150237028L;
}
