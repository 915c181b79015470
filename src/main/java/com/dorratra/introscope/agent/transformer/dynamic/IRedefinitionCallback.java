/*
 * Completion callback for a redefinition run, told whether code size changed.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IRedefinitionCallback
{
    void executeOnComplete(boolean sizeOfCodeHasChanged);    
}
