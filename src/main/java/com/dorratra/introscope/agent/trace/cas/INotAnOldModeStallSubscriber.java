/*
 * Empty marker interface that code can test objects against with instanceof.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface INotAnOldModeStallSubscriber {}
