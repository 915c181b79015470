/*
 * Holds one thread's correlation state in the inherited cache and carries it across process
 * boundaries. A constructor fills the cache in one of three ways: fresh, from a received
 * SharedCrossProcessData object, or from a received string. For the string, the fixed part is
 * resolved first and the remainder is deserialized as optional parameters. Each outgoing method
 * snapshots the cache, calls doPostCrossProcessCleanup and then incrementCorrelationCount, and the
 * returned count picks which sequence id the outgoing data carries.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.util.HashMap;

 public class ThreadCorrelationId extends ABaseCorrelationId
 {
   public ThreadCorrelationId()
   {
     initializeAgent();
     initializeCache();
   }

   public ThreadCorrelationId(SharedCrossProcessData initialValue, boolean override)
   {
     initializeAgent();

     String correlationId = null;
     
     correlationId = initialValue.getCorrelationID();

     // With no incoming correlation id, nothing else from initialValue is used and the thread
     // starts with a fresh cache.
     if (correlationId == null)
     {
       initializeCache();
     }
     else
     {
       // override picks overrideCorrelationId instead of setCorrelationID for the incoming id.
       if (!override)
         this.cache.setCorrelationID(correlationId);
       else {
         this.cache.overrideCorrelationId(correlationId);
       }
       this.cache.setDependencyPropagationFlag(initialValue.getDependencyPropagationFlag());
       // The sender's outgoing caller node becomes this side's incoming called-by node.
       this.cache.setIncomingCalledByNodeId(initialValue.getOutgoingCallerNodeId());
       this.cache.setIncomingCalledByNodeType(initialValue.getOutgoingCallerNodeType());
       this.cache.createSeqID(initialValue.getSeqID().getSequenceId());
       // The incoming propagation flag is kept twice: as the current flag, which
       // getOutgoingStringFromInstance later overwrites, and as the incoming flag.
       this.cache.setPropagationFlag(initialValue.getPropagationFlag());
       this.cache.setIncomingPropagationFlag(initialValue.getPropagationFlag());
       this.cache.copyOptionalParamsIn(initialValue);
     }
   }

   public ThreadCorrelationId(SharedCrossProcessData initialValue)
   {
     this(initialValue, false);
   }

   public ThreadCorrelationId(String initialValue) {
     this(initialValue, false);
   }

   public ThreadCorrelationId(String initialValue, boolean override)
   {
     initializeAgent();

     String optionalParam = null;
     
     // The string that resolveFixedParams returns is passed on as the serialized
     // optional-parameter map.
     optionalParam = resolveFixedParams(initialValue, override);
     resolveOptionalParams(optionalParam);
   }

   public SharedCrossProcessData getOutgoingNonSerializedCrossProcessData()
   {
     SharedCrossProcessData outgoingCache = null;
     
     outgoingCache = this.cache.getOutgoingNonSerializedInstance();

     this.cache.doPostCrossProcessCleanup();

     // Here the flag is set on the snapshot, after cleanup, from whether the tracer wants the
     // current trace propagated.
     outgoingCache.setPropagationFlag(this.componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);

     int correlationCount = this.cache.incrementCorrelationCount();
     // A returned count of 0 sends the outgoing sequence id, and any other count sends the current
     // outgoing sequence id.
     if (correlationCount == 0)
     {
       outgoingCache.createSeqID(this.cache.getSeqID().getOutgoingSequenceId());
       outgoingCache.setOutgoingCallerNodeId(this.cache.getOutgoingCallerNodeId());
       outgoingCache.setOutgoingCallerNodeType(this.cache.getOutgoingCallerNodeType());
     }
     else {
       outgoingCache.createSeqID(this.cache.getSeqID().getCurrentOutgoingSequenceId());

       outgoingCache.setOutgoingCallerNodeId(this.cache.getOutgoingCallerNodeId());
       outgoingCache.setOutgoingCallerNodeType(this.cache.getOutgoingCallerNodeType());
     }
     return outgoingCache;
   }

   public String getOutgoingStringFromInstance()
   {
     String result = null;
     String params = null;

     // Unlike the object form, the flag is written to the thread's own cache before the
     // serializable snapshot is taken, so the snapshot carries it.
     this.cache.setPropagationFlag(this.componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
     SharedCrossProcessData.SerializableSharedCrossProcessData serObj = this.cache.getOutgoingSerializableInstance();
     // params stays null for an empty map or a failed serialization, and StringBuffer then appends
     // the text null after the comma.
     if (serObj.optionalParams.size() > 0) {
       try {
         params = SerializationUtils.serializableObjectToString(serObj.optionalParams);
       }
       catch (IOException e)
       {
       }
     }
     this.cache.doPostCrossProcessCleanup();

     int correlationCount = this.cache.incrementCorrelationCount();
     if (correlationCount == 0)
       result = new StringBuffer().append(getOutGoingFixedParams()).append(",").append(params).toString();
     else {
       result = new StringBuffer().append(getCurrentOutGoingFixedParams()).append(",").append(params).toString();
     }

     return result;
   }

   /**
    * When deserialization fails, the stack trace is printed and no optional parameters are copied.
    */
   protected void resolveOptionalParams(String optionalParams) {
     HashMap params = null;
     try
     {
       params = (HashMap)SerializationUtils.getSerializableObjectFromString(optionalParams);
     }
     catch (IOException e) {
       e.printStackTrace();
     }
     catch (ClassNotFoundException e) {
       e.printStackTrace();
     }
     if (params != null)
       this.cache.copyOptionalParamsIn(params);
   }
 }
