package com.dorratra.introscope.agent.trace.cas;

/**
 * Type for object holding blame models
 * 
 *
 */
public interface IBlameComponent 
{
}
