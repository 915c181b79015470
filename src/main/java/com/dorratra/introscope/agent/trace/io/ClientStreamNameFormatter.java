package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * This is a kind of formatter that computes resource/address data using the normal mechanisms,
 * but only does the actual formatting when the Stream is created by a Client Connection.
 */
public class ClientStreamNameFormatter extends StreamBackendNameFormatter {

	public ClientStreamNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Streams not opened by a client connection yield null, so no name is formatted for them.
	 */
	protected ResourceAndAddress getResourceAndAddress( InvocationData data ) {
		if (StreamMap.isClientConnection(data.getInvocationObject())) {
			return super.getResourceAndAddress( data );
		} 
			
		return null;
	}


	/**
	 * Stores the full formatted name in the cached entry at the given metric position; assumes the
	 * invocation already carries a SocketFormatMetricsCache.
	 */
	protected  void updateCachedResource( String builderString, InvocationData data, String newLongFormattedMetricName, int metricPosition ) {
		SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		cachedResource.setFormattedMetrics(newLongFormattedMetricName, metricPosition);
	}
	
	
	/**
	 * The builder string is used unchanged, so the prefix plays no part here.
	 */
	protected String calculateMetricNameFromBuilderString( String builderString, String metricPrefix ) {
		return builderString;
	}
	
	protected String calculateMetricName(String resourceName, String prefix) {
		return prefix;
	}
}
