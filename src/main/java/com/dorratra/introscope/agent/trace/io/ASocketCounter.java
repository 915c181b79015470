package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Intermediary base class for socket tracers that keeps one data accumulator per metric position in the invocation's
 * socket metrics cache.
 */
public abstract class ASocketCounter extends ABundledTracerFactory
{

    public ASocketCounter(final IAgent agent, final AttributeListing attributeListing, final ProbeIdentification probeIdentification, final Object staticTracer)
    {
        super(agent, attributeListing, probeIdentification, staticTracer);
    }

    /**
     * Gets the cached accumulator for this metric position, creating and caching it if absent.
     *
     * @param data The actual invocation data holding the socket metrics cache.
     * @return an IDataAccumulator - the correct metric for this invocation/server.
     */ 
    protected final IDataAccumulator getAccumulator(final InvocationData data)
    {
        // Accumulators are cached per metric position in the same invocation cache the formatter
        // fills.
        final int position = getMetricPosition();
        
        // Requires the socket metrics cache to already exist on the invocation data; otherwise
        // this throws NullPointerException.
        IDataAccumulator current = ((SocketFormatMetricsCache) data.getPartialSocketFormattedName()).getAccumulators(position);
        
        if (current == null)
        {
            // Not synchronized: two threads on one invocation could each create an accumulator,
            // and the later setAccumulators wins.
            current = createDataAccumulator(data);
            ((SocketFormatMetricsCache) data.getPartialSocketFormattedName()).setAccumulators(current, position);
        }
        
        return current;
    }

    /**
     * Generates the IDataAccumulator for this invocation.
     *
     * @param data The actual invocation data holding the socket metrics cache.
     * @return a new IDataAccumulator.
     */
    protected abstract IDataAccumulator createDataAccumulator(final InvocationData data);

    /**
     * Formats the name through the custom socket name formatter. On an error the error is logged and the unformatted
     * name is returned.
     * @param data The invocation data
     * @param socketMetricPosition position of the metric in the socket metrics cache
     * @return the formatted name
     */
    protected final String quickFormat(final InvocationData data, final int socketMetricPosition)
    {
        // Starts from the unformatted name so it can be returned if formatting throws.
        String value = getFormattedName();
        try
        {
            final ISocketNameFormatter formatter = (ISocketNameFormatter) getCustomNameFormatter();
            // The formatter may return null without throwing, and that null is then returned.
            value = formatter.ISocketNameFormatter_format(value, data, socketMetricPosition);
        }
        catch (final ThreadDeath td)
        {
            throw td;
        }
        catch (final Throwable t)
        {
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Formatting_Name_Error_Message", value,
                getProbeIdentification().getProbeClassName(), getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()));
            getModuleFeedback().verbose(t);
        }
        return value;
    }
    
    protected abstract int getMetricPosition();
}
