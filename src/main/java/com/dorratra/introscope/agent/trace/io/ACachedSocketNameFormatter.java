package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;

import java.net.InetSocketAddress;

/**
 * Factory to generate socket names for trace labels. 
 */
public abstract class ACachedSocketNameFormatter extends ASocketNameFormatter implements ISocketNameFormatter
{
	public ACachedSocketNameFormatter(final IAgent agent)
	{
		super(agent);
	}

	public String ISocketNameFormatter_format(final String name, final InvocationData data, final int socketMetricPosition)
	{
		String result = null;
		try
		{
		    // The cache is per invocation and indexed by metric position, so each position is
		    // formatted only once per invocation.
		    result = existsCachedResource(socketMetricPosition, data);
		    if (result != null) {
		        result = calculateMetricNameFromCachedResource(result, name);
		    } else {
	            ResourceAndAddress socketInfo = getResourceAndAddress(data);

				if (name != null && socketInfo != null) {
				    // The cache is created before updateCachedResource, which reads it back from
				    // the invocation data; it is only created when the address is known.
				    initializeCachedResource(data, socketInfo);
					// The cached string holds the placeholder-substituted text before subclass
					// naming, and the returned name comes from
					// calculateMetricNameFromBuilderString.
					final WilyStringBuilder bldr = buildMetric(name, socketInfo);      
					String bldrString = bldr.toString();
					updateCachedResource(name, data, bldrString, socketMetricPosition);
					result = calculateMetricNameFromBuilderString(bldrString, name);
				} else {
		            if (fFeedback.isDebugEnabled()) {
		                fFeedback.debug(fModule, "Name and/or SocketInfo null: name=" + name
		                                         + ", socketInfo=" + socketInfo
		                                         + ", invocation object=" + (data != null ? data.getInvocationObject().toString() : "null"));
		            }
		        }
		    }
		}
        catch (final ThreadDeath td)
        {
            // ThreadDeath is rethrown so thread stops still work; any other failure is logged and
            // null is returned.
            throw td;
        }
        catch (final Throwable t)
        {
            try
            {
                fFeedback.error(fModule, "An error occurred formatting socket name.");
                fFeedback.verbose(t);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable ignored)
            {
            }
        }
        return result;
    }
	
    /**
     * check if exists cached metric
     * @param position position of the metric in the cache
     * @param data invocation data holding the cache
     * @return the cached formatted metric, or null if none
     */
    private final String existsCachedResource(final int position, final InvocationData data) 
    {
        String result = null;
        final SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();        
        if (cachedResource != null)
        {
            result = cachedResource.getFormattedMetrics(position);
        }        
        return result;
    }
    
    protected abstract String calculateMetricNameFromBuilderString(String builderString, String name);

    /**
     * Gives the name returned for a string cached at a metric position; it is returned as is.
     */
    protected String calculateMetricNameFromCachedResource(String cachedResource, String name) {
        return cachedResource;
    }

    protected abstract void updateCachedResource(String name, final InvocationData data, final String formattedMetric, int socketMetricPosition);

    /**
     * create the metrics cache for the invocation, if it has none and the address is known
     * @param data invocation data to hold the cache
     * @param socketInfo resource name and address of the socket
     */
    private void initializeCachedResource(final InvocationData data, ResourceAndAddress socketInfo)
    {        
        SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
        if (cachedResource == null)
        {
            final InetSocketAddress address = socketInfo.getAddress();
            if (address != null)
            {
                // Host name, IP and port are resolved once here for the lifetime of the
                // invocation.
                cachedResource = new SocketFormatMetricsCache(AddressHostNameHelper.getHostName(address), address.getAddress().getHostAddress(), address.getPort());
                data.setPartialSocketFormattedName(cachedResource);
            }
        }
    }
    

	protected abstract String getFormattableMetric(String resourceName, String name);

	/**
	 * Fills the host name, host IP and port placeholders of the formattable metric.
	 */
	private final WilyStringBuilder buildMetric(String name, ResourceAndAddress socketInfo)
    {
        final String resourceName = socketInfo.getResourceName();
        final InetSocketAddress address = socketInfo.getAddress();
        
        WilyStringBuilder bldr = NameFormatterBuilder.get();
        bldr.setString(getFormattableMetric(resourceName, name));
        
        // Only the first occurrence of each placeholder is replaced.
        int i = bldr.indexOf(kHostNamePlaceHolder);
        if (i >= 0)
        {
            bldr = bldr.replace(i, i + kHostNamePlaceHolder.length, AddressHostNameHelper.getHostName(address));
        }
        
        i = bldr.indexOf(kHostIPPlaceHolder);
        if (i >= 0)
        {
            bldr = bldr.replace(i, i + kHostIPPlaceHolder.length, address.getAddress().getHostAddress());
        }
        
        i = bldr.indexOf(kPortPlaceHolder);
        if (i >= 0)
        {
            bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(address.getPort()));
        }
        return bldr;
    }
}
