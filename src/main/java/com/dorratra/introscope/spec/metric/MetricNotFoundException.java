/*
 * ESEException subtype for a metric that cannot be found; constructors without a cause attach the
 * localizable "Unknown_Error" message, while the wrapping constructors pass the cause to the
 * superclass.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class MetricNotFoundException extends ESEException
{
    public MetricNotFoundException()
    {
        super(new SimpleLocalizableMessage("Unknown_Error"));
    }
    public MetricNotFoundException(String internalMessage)
    {
        super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
    }
    public MetricNotFoundException(ESEException t)
    {
        super(t);
    }
    public MetricNotFoundException(Throwable t)
    {
        super(t);
    }
    private static final long serialVersionUID = -7954809289214599011L;
}
