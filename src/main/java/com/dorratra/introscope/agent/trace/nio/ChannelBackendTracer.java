/*
 * Base for NIO channel tracers that mark the current blame frame as a backend call when an
 * invocation starts, and do nothing at finish. Subclasses decide per invocation whether the call
 * counts, and supply the annotation title and the remote address. startTrace then annotates in one
 * of two ways: in old mode it writes directly through the component tracer, and otherwise it goes
 * through the default backend blame stack annotator. The agent, the component tracer and the two
 * flags are resolved once in static initializers that all subclasses share.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;

public abstract class ChannelBackendTracer extends BackendTracer implements LazyMetricNameProvider
{
	/**
	 * Null when the agent cannot be found; each static field below then falls back to false or
	 * null.
	 */
	private final static IAgent sAgent = findAgent();
	
	/**
	 * Reports the missing agent through the shim and returns null. ThreadDeath is rethrown so that
	 * stopping a thread still works; any other failure while reporting is ignored.
	 */
	private static final IAgent findAgent() 
	{
		try 
		{
			return AgentShim.getAgent();
		}
		catch(AgentNotAvailableException anae)
		{
			try
			{
				AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t)
			{
				// do nothing
			}
			return null;
		}
	}

	/**
	 * Defaults to true when the property is absent, and is false when there is no agent.
	 */
	private static boolean shouldAnnotateTT = sAgent == null ? false: sAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.reportInTT", true);
	private static final ComponentTracer sComponentTracer = sAgent == null ? null: sAgent.IAgent_getComponentTracer();
	/**
	 * Chooses the annotation path in annotateBlameStack; it is false without a component tracer,
	 * so the helper-based path is then used.
	 */
	private static boolean runsOnOldConfig = sComponentTracer == null ? false : sComponentTracer.isAgentOldMode(); 	

	public ChannelBackendTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	protected abstract boolean isRequired(InvocationData data);
	@Override
	protected abstract String getComponentName(InvocationData data);
	protected abstract String getAnnotationTitle(InvocationData data);
	protected abstract InetSocketAddress getResourceAddress(InvocationData data);

	// handle blame stack annotation; subclass can't override
	@Override
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		if (isRequired(data))
		{
			annotateBlameStack(data);
		}
	}

	// do nothing; subclass can't override
	@Override
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		// do nothing
	}

	private void annotateBlameStack(InvocationData data) 
	{
		// Old mode writes an extra parameter onto the blame stack itself and sets the thread's
		// default backend.
		if (runsOnOldConfig)
		{
			if (shouldAnnotateTT)
			{
				// Skips the annotation when the most recent blame frame already has a backend, so
				// a frame is not annotated twice.
				if (!DefaultBackendFeatureFactory.getFeatureForCurrentThread().backendWasTouchedInMostRecentBlameFrame())
				{
					String formattedName = formatParameterizedName(data);

					InetSocketAddress address = getResourceAddress(data);
					
					// Safe to use sComponentTracer here because runsOnOldConfig can only be true
					// when it is non-null.
					IBlameStack stack = data.getStack(sComponentTracer, false);
					sComponentTracer.addExtraParameter(stack, getAnnotationTitle(data), formattedName);
			
					// getResourceAddress may return null; the default backend is then not set.
					if (address != null)
					{
						DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(formattedName, address.getHostName(), address.getPort());
					}
				}
			}
		}
		else
		{
			// If no annotator is registered, the frame is left unannotated and no error is raised.
			IBlameStackAnnotator defaultBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
			if (defaultBlameStackAnnotator != null)
			{	
				defaultBlameStackAnnotator.annotateBlameStack(getResourceAddress(data), this, data);
			}
		}
	}
	
	/**
	 * Lets the annotator build the metric name lazily; the cast assumes that the stack element is
	 * an InvocationData.
	 */
	public String getMetricName(IStackElement data) 
	{
		return formatParameterizedName((InvocationData) data);
	}
	
}
