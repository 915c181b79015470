package com.dorratra.introscope.agent.trace.cas;

/**
 * Gives a string form of the object.
 */
public interface IStringRepresentable {

	String getStringRepresentation();
}
