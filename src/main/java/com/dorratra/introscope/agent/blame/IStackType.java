package com.dorratra.introscope.agent.blame;

/**
 * Marker interface for map stack types.
 *
 */
public interface IStackType{
}
