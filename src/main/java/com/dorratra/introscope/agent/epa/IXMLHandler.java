/*
 * Declares one callback that is handed XML data as a string.
 */
package com.dorratra.introscope.agent.epa;

public interface IXMLHandler {
  void handleData(String xml);
}
