/*
 * Abstract base for business transaction tracers built on the hc2 FrontendTracer. The constructor
 * passes the agent, parameters, probe and sample object straight to the superclass, and
 * getComponentName supplies the blame component name for each traced invocation.
 */
package com.dorratra.introscope.agent.trace.biz.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.biz.trx.IBizTrxTracer;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Implements common functionality of BizTrxAbstractTracer
 */
public abstract class BizTrxAbstractTracer extends FrontendTracer implements IBizTrxTracer
{
   public BizTrxAbstractTracer (IAgent pAgent, AttributeListing pParameters, ProbeIdentification pProbe, Object pSampleTracedObject)
   {
      super (pAgent,pParameters,pProbe,pSampleTracedObject);
   }



/**
 * The component name is the probe's parameterized name, formatted against this invocation's data.
 */
protected String getComponentName (InvocationData pData)
{
   String lName = formatParameterizedName (pData);
   return lName;
}
}
