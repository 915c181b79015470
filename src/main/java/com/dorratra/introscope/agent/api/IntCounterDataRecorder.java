/*
 * Declares int counter recording: a current value, plus add and subtract adjustments.
 */
package com.dorratra.introscope.agent.api;

public interface IntCounterDataRecorder
extends DataRecorder
{
    public void recordCurrentValue(int currentValue);
    public void add(int numToAdd);
    public void subtract(int numToSubtract);
}
