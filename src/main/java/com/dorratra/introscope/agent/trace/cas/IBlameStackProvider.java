/*
 * Declares an interface with no methods, so implementing it adds no obligations.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameStackProvider 
{
}
