/*
 * Summary view of one event: identity, agent, type and timing, plus root-node parameters looked up
 * by name, without the node tree that IEventData exposes.
 */
package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.AgentName;

import java.util.Set;

public interface IEventDataHeader {
  public AgentName getAgent();
  public AgentName getRepresentedAgent();
  public String getDescription();
  public String getEventID();
  public String getEventType();
  public long getStartTime();
  public long getDuration();
  public Set getParameterNamesForRootNode();
  public String getParameterValueFromRootNode(String name);
}
