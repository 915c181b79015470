/*
 * Marks an invocation whose first argument is an EJB context as needing its interface name
 * resolved later, instead of resolving it during the trace. ITracer_startTrace stores a deferred
 * marker string in the per-invocation interface cache. It also remembers the context against the
 * invoked object through AEjbNameFormatter. The static findInterfaceName does the actual lookup,
 * from context to home to metadata to remote interface class, and can be called later with the
 * remembered context and a feedback channel. Nothing is done when the traced method finishes.
 */
package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.probe.io.ManagedFileOutputStream;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.ejb.AEjbNameFormatter;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;
import com.dorratra.introscope.agent.trace.ejb.IEjbHelper;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * A utility tracer used to obtain the local or remote interface of 
 * a session, message-driven or entity bean.
 * 
 * 
 */
public final class EjbDeferredContextTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Fallback name returned by findInterfaceName when no home or remote interface class is found,
	 * or when the lookup throws a security or argument error.
	 */
	private static final String kLocalInterfaceName = "LocalInterface";
	
	public EjbDeferredContextTracer(IAgent theAgent, AttributeListing theMetricAttrParameters, ProbeIdentification theProbeIdentification, Object theUserData)
	{
		super(theAgent, theMetricAttrParameters, theProbeIdentification, theUserData);
		
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public final boolean ITracerFactory_isShutoff() 
	{ 
		return false; 
	}

	public final void ITracer_startTrace(int theIndex, InvocationData theInvocationData)
	{		
		Object ctx = theInvocationData.getInvocationParameterAsObject(0);
		if (ctx == null)
		{
			return;
		}
		
		// If an interface is already cached for this invocation and the context remembered for the
		// same invoked object is the identical instance, compared by reference, the method returns
		// and leaves both caches as they are.
		String interfaceFromCache = AEjbNameFormatter.getInterfaceFromCache(theInvocationData);
		if(interfaceFromCache != null){
			Object contextFromCache = AEjbNameFormatter.getContextFromCache(theInvocationData.getInvocationObject());
			//it should always be ignored when the beans from the same context invoke another...
			if (contextFromCache == ctx) {
				return;
			}
			AEjbNameFormatter.setInterfaceToCache(theInvocationData, "com.dorratra.EjbDeferredContextTracer.DEFERRED");
		}else{
			AEjbNameFormatter.setInterfaceToCache(theInvocationData, "com.dorratra.EjbDeferredContextTracer.DEFERRED");
		}
		// The context is stored per invoked object, so a later call on the same object with
		// another context replaces it.
		AEjbNameFormatter.setContextToCache(theInvocationData.getInvocationObject(), ctx);
	}
	
	/**
	 * Static, so the feedback channel is passed in rather than held in a field. The in-call flag
	 * is set, and cleared in finally, only when it was not already set on entry, which leaves an
	 * outer caller's flag intact.
	 */
	public static String findInterfaceName(Object ctx, IModuleFeedbackChannel theFeedback) {
		String output = kLocalInterfaceName;
		boolean inCall = ManagedFileOutputStream.isInWilyCallInThread();
		if (!inCall)
		{
			ManagedFileOutputStream.setInWilyCallInThread();
		}

		try
		{
			IEjbHelper helper;
			helper = EjbHelperFactory.getEjbHelper(ctx.getClass().getClassLoader(), theFeedback);
			Object ejbHome = null;
						
			if (helper.isEntityContext(ctx))
			{
				ejbHome = helper.getEJBHomeFromEntityContext(ctx);
			}
			else if (helper.isSessionContext(ctx))
			{
				ejbHome = helper.getEJBHomeFromSessionContext(ctx);
			}
			else if (helper.isMessageDrivenContext(ctx))
			{
				ejbHome = helper.getEJBHomeFromMessageDrivenContext(ctx);
			}
			
			// Get the remote/local interface reflectively
			if (ejbHome != null)
			{
				Object metaData = helper.getEJBMetaData(ejbHome);			
				Class remoteInterfaceClass = helper.getRemoteInterfaceClass(metaData);
				if (remoteInterfaceClass != null)
				{
					String remoteInterfaceClassName = remoteInterfaceClass.getName();
					
					if (remoteInterfaceClassName != null)
					{
						output = NameUtilities.parseSimpleClassName(remoteInterfaceClassName);
					}
				}
			}
		}
		catch (SecurityException e)
		{
			theFeedback.error("An error occurred retrieving EJB interface.");			
			theFeedback.verbose(e);
		}
		catch (IllegalArgumentException e)
		{
			theFeedback.error("An error occurred retrieving EJB interface.");			
			theFeedback.verbose(e);
		}
		finally
		{
			if (!inCall)
			{
				ManagedFileOutputStream.unsetInWilyCallInThread();
			}
		}
		return output;
	}

	public final void ITracer_finishTrace(int theIndex, InvocationData theInvocationData)
	{
		// empty.
	}
	
	
}
