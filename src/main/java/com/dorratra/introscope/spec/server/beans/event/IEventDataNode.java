package com.dorratra.introscope.spec.server.beans.event;

import java.util.Map;
import java.util.Set;

public interface IEventDataNode {

  /**
   * @return the start time of the event node.
   */
  public long getStartTime();
  
  /**
   * Method to returned duration portion of the event data node.
   * @return duration of the event node.
   */
  public long getDuration();

  /**
   * @return a Map containing the parameters for this node.
   */
  public Map getParameters();

  /**
   * @return a Set containing the names of all parameters set on this node
   */
  public Set getParameterNames();

  /**
   * Returns the value of a named parameter for this node.
   *
   * @param name of the parameter to return the value for
   * @return the value of the parameter
   */
  public String getParameterValue(String name);

  /**
   * @return number of sub nodes in this node
   */
  public int getSubNodeCount();

  /**
   * Returns the specific sub node designated by the index. 
   *
   * @param index 0 based index into the sub node list to retrieve
   * @return event data node for the specific sub node being queried.
   */
  public IEventDataNode getSubNode(int index);

  /**
   * No contract is given here for the resource string, so it may be absent.
   */
  public String getResource();

}
