/*
 * Default base for sampling trace filters: it reports no filter types, and its externalization
 * methods read and write nothing, so instances serialize no state.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;

public abstract class ASamplingFilter implements ISamplingTransactionTraceFilter
{
  public Set getFilterTypes()
  {
    return Collections.EMPTY_SET;
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
  }
}
