/*
 * Marks socket client calls as backend activity in transaction traces. When a required stream call
 * starts, it adds the formatted metric name as an extra parameter on the blame stack. It also
 * records that name, with host and port, as the thread's default backend unless a backend was
 * already touched in the latest blame frame. The agent, component tracer and annotation switch are
 * resolved once in static fields. The static annotateBlameStack lets callers that hold only a
 * SocketFormatMetricsCache do the same annotation. finishTrace does nothing.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class SocketBackendTracer extends BackendTracer {

	
	/**
	 * Static initializers run in declaration order, so sAgent is set before the two fields below
	 * read it.
	 */
	private static final IAgent sAgent = findAgent();
	/**
	 * Read once at class load from the agent's indexed properties, defaulting to true. When no
	 * agent is found it is false, which keeps both annotation methods from using the null
	 * component tracer.
	 */
	private static boolean shouldAnnotateTT = sAgent == null ? false : sAgent.IAgent_getIndexedProperties().getBooleanProperty( "introscope.agent.sockets.reportInTT", true );
	private static final ComponentTracer sComponentTracer = (sAgent == null) ? null : sAgent.IAgent_getComponentTracer();
	
	/**
	 * Metric position handed to the custom formatter when the annotation name is built.
	 */
	private static final int fMetricPosition = 9;
	
	/**
	 * The probe's annotationtitle parameter, used as the title of the extra blame-stack parameter.
	 */
	private final String fAnnotationTitle = getParameter("annotationtitle");

	/**
	 * Returns null when the agent is unavailable and reports that through AgentShim. Any failure
	 * while reporting is swallowed, except ThreadDeath, which is rethrown so thread stopping still
	 * works.
	 */
	private final static IAgent findAgent() {
		IAgent agent = null;
		
		try {
			agent = AgentShim.getAgent();
		} catch( AgentNotAvailableException anae ) {
			try {
				AgentShim.handleError( "Unable to gather socket data because the Agent is not available", anae );
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) { }
		}

		return agent;
	}
	
	
	public SocketBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	
	@Override
	public final void ITracer_startTrace(int thisProbeMethodIndex, InvocationData invocationData) {	
		// Only client-connection calls with socket tracking enabled are annotated.
		if (isRequired(invocationData)) {
			annotateBlameStack(invocationData);
		}
	}

	
	@Override
	public final void ITracer_finishTrace(int thisProbeMethodIndex, InvocationData invocationData) { }


	void annotateBlameStack( InvocationData data ) {

		if (shouldAnnotateTT) {

			IDefaultBackendFeature feature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
			
			// Do NOT set default backend if backend has already been touched.
			if (!feature.backendWasTouchedInMostRecentBlameFrame()) {
				// A null name skips both the blame-stack parameter and the default backend.
				String metricName =  quickFormat(data);

				if (metricName != null) {
					IBlameStack stack = data.getStack(sComponentTracer, false );				
					sComponentTracer.addExtraParameter(stack, getAnnotationTitle(), metricName );

					SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();					
					// Host and port come from the cached resource when the invocation carries one.
					// Otherwise they are derived from the stream's StreamMap address, which
					// AddressHostNameHelper turns into a printable host name.
					if (cachedResource != null) {
						feature.setDefaultBackend(metricName, cachedResource.getHostName(), cachedResource.getPort());
					} else {

						Object invocationObject = data.getInvocationObject();
						InetSocketAddress inetAddress = StreamMap.getAddress(invocationObject);

						feature.setDefaultBackend(metricName, AddressHostNameHelper.getHostName(inetAddress), inetAddress.getPort());
					}
				}
			}
		}
	}

	/**
	 * Annotates for callers that have no InvocationData. The description serves as both the extra
	 * parameter value and the backend name, and the host and port come from the cache. A null
	 * description skips all work.
	 */
	public static void annotateBlameStack( String description, String annotationTitle, SocketFormatMetricsCache cachedResource ) {

		if (cachedResource == null) {
			Assertion.wilyAssert("Cannot annotate blame stack without a cache object");
		}
		
		if (shouldAnnotateTT) {

			IDefaultBackendFeature feature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();

			// Do NOT set default backend if backend has already been touched.
			if (!feature.backendWasTouchedInMostRecentBlameFrame()) {

				if (description != null) {
					sComponentTracer.addExtraParameter(annotationTitle, description );
					feature.setDefaultBackend(description, cachedResource.getHostName(), cachedResource.getPort());
				}
			} 
		}
	}

	
	@Override
	protected final String getComponentName(InvocationData invocationData ) {
		// Backend names are built by the socket formatter, so this path is treated as a flow error
		// and returns null.
		Assertion.wilyAssert("Flow Exception. The getComponentName method should not be called on the SocketBackendTracer" );
		return null;
	}


	/**
	 * A call is required only when socket tracking applies and it belongs to a client connection.
	 * The cached resource's flag is used first. Without a cache, streams are looked up in
	 * StreamMap, and any other object raises an assertion and returns false.
	 */
	protected final boolean isRequired( InvocationData invocationData ) {

		boolean isSocketRequired = invocationData.isSocketRequired(); 
		if ( isSocketRequired ) {

			SocketFormatMetricsCache cached = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();
			if (cached != null) {
				return cached.isClientConnection();
			}
			
			Object invocationObject = invocationData.getInvocationObject();

			if ((invocationObject instanceof InputStream) || (invocationObject instanceof OutputStream)) {
				return StreamMap.isClientConnection(invocationObject);
			}
			
			Assertion.wilyAssert("Instrumentation error: invocation object not an InputStream or OutputStream" );

		}
		
		return false;
	}
	
	
	protected String getAnnotationTitle() {
		return fAnnotationTitle;
	}
	
	/**
	 * Fixed at kNone, with no parameter-based calculation.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Starts from the configured formatted name and lets the custom ISocketNameFormatter rewrite
	 * it for position 9. If the cast or the formatting throws, the error is logged with the
	 * probe's class, method and descriptor, and the unformatted name is returned. ThreadDeath is
	 * rethrown.
	 */
	protected final String quickFormat(InvocationData provider) {

		String formatString = getFormattedName();
	
		try {
			ISocketNameFormatter customFormatter = (ISocketNameFormatter)getCustomNameFormatter();
			formatString = customFormatter.ISocketNameFormatter_format(formatString, provider, fMetricPosition);
		} catch (ThreadDeath td) {
			throw td;

		} catch (Throwable t) {
			getModuleFeedback().error(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Formatting_Name_Error_Message", formatString, getProbeIdentification().getProbeClassName(), getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()));
			getModuleFeedback().verbose(t);
		}

		return formatString;
	}

}
