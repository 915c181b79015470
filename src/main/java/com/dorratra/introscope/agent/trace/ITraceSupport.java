package com.dorratra.introscope.agent.trace;

//-###################################################################################
public interface ITraceSupport {
    // Tagging interface.
}
