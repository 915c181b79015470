/*
 * Shared base for correlation ids, which carry a transaction's identity across process calls as a
 * comma-separated string. A subclass calls initializeAgent first, because every later method reads
 * or writes the cross-process data cache it fetches. resolveFixedParams parses an incoming string
 * into that cache. The three builder methods write the same fields back out in the same order and
 * differ only in which sequence id they take.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public abstract class ABaseCorrelationId
{
  private IModuleFeedbackChannel fFeedback = null;
  /**
   * Guards the one-time lookup of sAgent and is read and set only under the lock on this class.
   */
  private static boolean sAgentInitialized = false;

  protected static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();
  protected static final String sequenceSeparator = ",";

  protected SharedCrossProcessData cache = null;
  protected ComponentTracer componentTracer = null;

  protected boolean fIsDebugEnabled = false;
  protected boolean fIsVerboseEnabled = false;

  protected static IAgent sAgent;

  public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";

  protected static Module kModule = new Module ("CorrelationAPI");

  protected void initializeAgent () { 
    try 
    {
      synchronized (ABaseCorrelationId.class)
      {
        // The agent is looked up once and kept in the static sAgent. If the lookup throws, the
        // flag stays false, so the next instance tries again.
        if (! sAgentInitialized)
        {
          sAgent = AgentShim.getAgent ();
          sAgentInitialized = true;
        }
      }
      // These instance fields are fetched again from the shared agent on each call. When the
      // lookup above throws, control goes to the catch and these fields stay null.
      componentTracer = sAgent.IAgent_getComponentTracer ();
      cache = componentTracer.getCrossProcessDataCache ();
      fFeedback = sAgent.IAgent_getModuleFeedback ();
    }
    catch (AgentNotAvailableException e)
    {
      e.printStackTrace ();
    }
  }

  protected void initializeCache ()
  {
    // Seeds base values only when the cache has no correlation id, so an existing id, its sequence
    // and its flags are left as they are.
    if ( cache.getCorrelationID () == null )
    {
      //this is the first instance of correlation id, create the base values
      cache.setCorrelationID (globalIDGenerator.generateKey (), true);
      cache.createSeqID ();
      cache.setPropagationFlag (0);        // false
      cache.setDependencyPropagationFlag (0); // false
    }
  }

  //Agent logger
  public IModuleFeedbackChannel getAgentLogger ()
  {
    return fFeedback;
  }

  public void incrementSequenceId ()
  {
    // Each call changes the shared count, and the outgoing sequence id is requested only when the
    // returned count is zero.
    int correlationCount = cache.incrementCorrelationCount ();

    if (correlationCount == 0)
    {
      //we have recursed to bottom of stack. Increment the sequence id for the next remote invocation
      cache.getSeqID ().getOutgoingSequenceId ();
    }
  }

  protected String resolveFixedParams (final String initialValue, final boolean override)
  {
    String correlationId = null;
    String propagationFlag = null;
    String depPropagationFlag = null;
    String callerName = null;
    String callerNodeType = null;
    String optionalParam = null;
    String newSeqString = null;

    // Fields are positional. For "abc,5,1,0,nodeA,web,XYZ" the id is abc, the sequence 5, the
    // propagation flag 1, the dependency flag 0, the caller nodeA of type web, and XYZ comes back
    // as the optional part. A shorter string leaves the later fields null.
    final String[] resultArray = initialValue.split(sequenceSeparator);
    int len = resultArray.length;
    // A string with fewer than seven fields is only logged, and parsing goes on with whatever
    // fields are present.
    if ( len < 7)
    {
      if (fIsDebugEnabled) getAgentLogger().debug (kModule,"Received an older cross process data on wire. ");
    }
    if (len > 0) correlationId = resultArray[0];
    if (len > 1) newSeqString  = resultArray[1];
    if (len > 2) propagationFlag = resultArray[2];
    if (len > 3) depPropagationFlag = resultArray[3];
    if (len > 4) callerName = resultArray[4];
    if (len > 5) callerNodeType = resultArray[5];
    if (len > 6) optionalParam = resultArray[6];


    // correlationId stays null only when the split yields no elements. In that case fresh base
    // values are created and nothing else from the string is used.
    if ( correlationId == null )
    {
      //we don't have a correlation id, create one and carry it downwards
      initializeCache ();
    }
    else
    {
      if (!override)
      {
        cache.setCorrelationID ( correlationId );
      }
      else
      {
        cache.overrideCorrelationId (correlationId);
      }

      // Integer.parseInt throws NumberFormatException on a non-numeric flag, and the exception
      // propagates out to the constructor.
      if (null != depPropagationFlag) cache.setDependencyPropagationFlag ( Integer.parseInt (depPropagationFlag) );

      // Caller name and type are passed to the cache as the incoming called-by node even when they
      // are null.
      cache.setIncomingCalledByNodeId (callerName);
      cache.setIncomingCalledByNodeType (callerNodeType);

      // Without a sequence field the cache creates a new sequence id instead of continuing the
      // caller's.
      if (newSeqString != null)
      {
        cache.createSeqID (newSeqString);
      }
      else
      {
        cache.createSeqID ();
      }


      if (null != propagationFlag )
      {
        // The same value seeds both the current and the incoming propagation flag. The outgoing
        // builders in CorrelationId later reset the current flag from the tracer.
        cache.setPropagationFlag (Integer.parseInt (propagationFlag));
        cache.setIncomingPropagationFlag (Integer.parseInt (propagationFlag));
      }
    }
    // Seventh field, or null, which the subclass constructor passes to resolveOptionalParams.
    return optionalParam;
  }

  abstract protected void resolveOptionalParams (String paramString);

  public int decrementCorrelationCount()
  {
    return cache.decrementCorrelationCount ();
  }

  public SequenceId getSequenceId()
  {
    return cache.getSeqID ();
  }

  /**
   * Writes the six fixed fields in the order resolveFixedParams reads them, with the subclass
   * appending the optional seventh. The caller node id and type come from the outgoing values,
   * which the receiving side stores as its incoming called-by node.
   */
  protected final String getCurrentFixedParams () {
    String        result = null;

    result = new StringBuffer().append(cache.getCorrelationID()).append(sequenceSeparator).
      append(cache.getSeqID().getSequenceId()).append(sequenceSeparator).
      append(cache.getPropagationFlag ()).append(sequenceSeparator).
      append(cache.getDependencyPropagationFlag ()).append(sequenceSeparator).
      append(cache.getOutgoingCallerNodeId ()).append(sequenceSeparator).
      append(cache.getOutgoingCallerNodeType ()).toString();

    return result;
  }

  protected final String getOutGoingFixedParams()
  {
    String result = null;

    // Differs from getCurrentFixedParams only in taking getOutgoingSequenceId, the call
    // incrementSequenceId makes when the count reaches zero.
    result = new StringBuffer().append(cache.getCorrelationID()).append(sequenceSeparator).
      append(cache.getSeqID().getOutgoingSequenceId()).append(sequenceSeparator).
      append(cache.getPropagationFlag ()).append(sequenceSeparator).
      append(cache.getDependencyPropagationFlag ()).append(sequenceSeparator).
      append(cache.getOutgoingCallerNodeId ()).append(sequenceSeparator).
      append(cache.getOutgoingCallerNodeType ()).toString();

    return result;
  }

  protected final String getCurrentOutGoingFixedParams()
  {
    String result = null;

    // Takes getCurrentOutgoingSequenceId for the second field. CorrelationId uses this builder
    // when the correlation count it gets back is not zero.
    result = new StringBuffer().append(cache.getCorrelationID()).append(sequenceSeparator).
    append(cache.getSeqID().getCurrentOutgoingSequenceId()).append(sequenceSeparator).
    append(cache.getPropagationFlag ()).append(sequenceSeparator).
    append(cache.getDependencyPropagationFlag ()).append(sequenceSeparator).
    append(cache.getOutgoingCallerNodeId ()).append(sequenceSeparator).
    append(cache.getOutgoingCallerNodeType ()).toString();

    return result;
  }
}
