package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.AgentName;

import java.util.Set;

public interface IEventData {
  /**
   * getAgent and getRepresentedAgent are separate accessors, so their values may differ.
   */
  public AgentName getAgent();
  public AgentName getRepresentedAgent();

  /**
   * Returns a description of the event.  Clients should be aware that this
   * is not guaranteed to be unique for all objects.
   */
  public String getDescription();

  /**
   * Returns the type of this event data.
   */
  public String getEventType();

  /**
   * Returns the set of correlation keys for this event.
   */
  public Set getCorrelationKeys();

  /**
   * Start time and duration are raw longs whose units this interface leaves open.
   */
  public long getStartTime();
  public long getDuration();

  /**
   * The root node is the top of a tree that is walked through getSubNodeCount and getSubNode.
   */
  public IEventDataNode getRootDataNode();
}
