/*
 * Traces a method whose first argument is an EJB context and records, for that invocation, the
 * simple name of the bean's remote interface. ITracer_startTrace takes the context and
 * findInterfaceName resolves it through the EJB helper for the context's class loader. The name is
 * then stored with AEjbNameFormatter.setInterfaceToCache against the invocation data. The lookup
 * goes from context to home, from home to metadata, and from metadata to remote interface class.
 * Nothing is done when the traced method finishes.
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
import com.dorratra.util.text.IStringLocalizer;

/**
 * A utility tracer used to obtain the local or remote interface of 
 * a session, message-driven or entity bean.
 * 
 * 
 */
public final class EjbContextTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Fallback name returned by findInterfaceName when no home or remote interface class can be
	 * found, or when the lookup throws a security or argument error.
	 */
	private static final String kLocalInterfaceName = "LocalInterface";
	
	private final IModuleFeedbackChannel fFeedback;
	
	private final IStringLocalizer fLocalizer;
	
	public EjbContextTracer(IAgent theAgent, AttributeListing theMetricAttrParameters, ProbeIdentification theProbeIdentification, Object theUserData)
	{
		super(theAgent, theMetricAttrParameters, theProbeIdentification, theUserData);
		fFeedback = theAgent.IAgent_getModuleFeedback();
		fLocalizer = theAgent.IAgent_getStringLocalizer();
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
		String name = null;
		// Parameter 0 is taken as the EJB context; a null argument returns at once and leaves the
		// cache untouched.
		Object ctx = theInvocationData.getInvocationParameterAsObject(0);
		if (ctx == null)
		{
			return;
		}
		name = findInterfaceName(ctx);
		
		// Because findInterfaceName starts from a non-null fallback, a null here arises only if
		// the simple-name parsing returns null.
		if (name != null)
		{
			AEjbNameFormatter.setInterfaceToCache(theInvocationData, name);
		}
		else
		{
			fFeedback.error("Could not find EJB interface from context.");			
		}
		return;
	}

	public String findInterfaceName(Object ctx) {
		String output = kLocalInterfaceName;
		// The thread's in-call flag is set only if it was not already set, and the finally block
		// clears it only in that case, so a nested call leaves the outer caller's flag in place.
		boolean inCall = ManagedFileOutputStream.isInWilyCallInThread();
		if (!inCall)
		{
			ManagedFileOutputStream.setInWilyCallInThread();
		}

		try
		{
			IEjbHelper helper;
			helper = EjbHelperFactory.getEjbHelper(ctx.getClass().getClassLoader(), fFeedback);
			Object ejbHome = null;
						
			// Entity, session and message-driven contexts are tried in that order; any other
			// context leaves ejbHome null, and the fallback name is returned.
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
			fFeedback.error("An error occurred retrieving EJB interface.");			
			fFeedback.verbose(e);
		}
		catch (IllegalArgumentException e)
		{
			fFeedback.error("An error occurred retrieving EJB interface.");			
			fFeedback.verbose(e);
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
