/*
 * Extends name formatting with a variant that takes the probe identification and a correlation id.
 */
package com.dorratra.introscope.agent.trace;

public interface ICachedNameFormatter extends INameFormatter 
{
	String ICachedNameFormatter_format(String nodeValue, ProbeIdentification probe, Object correlationId);
}
