/*
 * Checked exception thrown when a monitored socket stream cannot be built, as when no monitor is
 * supplied.
 */
package com.dorratra.introscope.agent.probe.net;

public class ManagedStreamCreationException extends Exception
{
    private static final long serialVersionUID = -7409689132926789505L;

    public ManagedStreamCreationException()
    {
    }

    public ManagedStreamCreationException(String msg)
    {
        super(msg);
    }
}
