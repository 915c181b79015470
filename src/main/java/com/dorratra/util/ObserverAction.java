package com.dorratra.util;

/**
 * What an ObserverTracker does to each of its observers.
 */
public abstract class ObserverAction
{
    /**
     * Called once for each observer, with the same actionArg every time.
     */
    public abstract void doAction(Object observer, Object actionArg);
}
