/*
 * Builds trace metric names for sockets by joining a resource name and a metric name, then filling
 * host name, host IP and port placeholders from the socket's address. Subclasses only supply
 * getResourceAndAddress, which finds the resource and address for an invocation. A null name or
 * missing socket info gives a null result with a debug log. Any other failure is logged and also
 * gives null, so callers must handle null.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.net.InetSocketAddress;

/**
 * Factory to generate socket names for trace labels. 
 */
public abstract class ASocketNameFormatter implements INameFormatter
{
	protected final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	
	protected final Module fModule = new Module("ASocketNameFormatter");
	
	/**
	 * Each placeholder is located with a single indexOf, so only its first occurrence in a name is
	 * replaced.
	 */
	public final static char[] kHostNamePlaceHolder = "{hostname}".toCharArray();
	public final static char[] kHostIPPlaceHolder = "{hostip}".toCharArray();
	public final static char[] kPortPlaceHolder = "{port}".toCharArray();
	
	/**
	 * One builder per thread, reset with setString on each call, so no builder is allocated per
	 * name. The builder must not be kept past a call, because the next call on the same thread
	 * overwrites it.
	 */
	protected static ThreadLocal<WilyStringBuilder> NameFormatterBuilder = new ThreadLocal<WilyStringBuilder>() {
        @Override
        protected WilyStringBuilder initialValue() {
            return new WilyStringBuilder();
        }
    };
    
	public ASocketNameFormatter(final IAgent agent)
	{
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
	}

	public String INameFormatter_format(final String name, final InvocationData data)
	{
		String result = null;
		try
		{
			final ResourceAndAddress socketInfo = getResourceAndAddress(data);

			if (name != null && socketInfo != null) {
	            final String resourceName = socketInfo.getResourceName();
	            final InetSocketAddress address = socketInfo.getAddress();

	            WilyStringBuilder bldr = NameFormatterBuilder.get();
				// With the default calculateMetricName the text is "resource:name" before any
				// placeholder is filled.
				bldr.setString(calculateMetricName(resourceName, name));
				
	            int i = bldr.indexOf(kHostNamePlaceHolder);
	            if (i >= 0)
	            {
	                // The builder returned by replace is assigned back so the next indexOf
	                // searches the updated text.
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
                    // Example: "db:{port}" with an address on port 5432 becomes "db:5432".
                    bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(address.getPort()));
                }
				result = bldr.toString();
			} else {
	            if (fFeedback.isDebugEnabled()) {
	                fFeedback.debug(fModule, "Name and/or SocketInfo null: name=" + name
	                                         + ", socketInfo=" + socketInfo
	                                         + ", invocation object=" + (data != null ? data.getInvocationObject().toString() : "null"));
	            }
	        }
		}
        catch (final ThreadDeath td)
        {
            // ThreadDeath is rethrown so a thread being stopped still ends; every other Throwable
            // is logged and the method returns null.
            throw td;
        }
        catch (final Throwable t)
        {
            // Logging is wrapped as well, so a failure in the feedback channel cannot make
            // formatting throw.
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
	
    protected abstract ResourceAndAddress getResourceAndAddress(InvocationData data);

	/**
	 * Example: resource "db" and name "Bytes Read" give "db:Bytes Read".
	 */
	protected String calculateMetricName(final String resourceName, final String name)
    {
        return resourceName+":"+name;
    }

    /**
     * @return the feedback
     */
    protected IModuleFeedbackChannel getFeedback()
    {
        return fFeedback;
    }

    /**
     * @return the fLocalizer
     */
    public IStringLocalizer getFLocalizer()
    {
        return fLocalizer;
    }

    /**
     * Immutable pair of a resource name and the socket address used to fill its placeholders.
     */
    public static final class ResourceAndAddress {
        private final String resourceName;
        private final InetSocketAddress address;

        public ResourceAndAddress(final String resourceName, final InetSocketAddress address) {
            this.resourceName = resourceName;
            this.address = address;
        }

        public final String getResourceName() {
            return resourceName;
        }

        public final InetSocketAddress getAddress() {
            return address;
        }


    }

}
