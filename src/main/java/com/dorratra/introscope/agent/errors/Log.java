/*
 * Holds a static "Errors" feedback channel built once at class load around the agent's module
 * feedback; if the agent is unavailable, AgentShim.handleError is called and out stays null.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

public class Log {
  public static final IModuleFeedbackChannel out;
  
  static {
    IModuleFeedbackChannel log = null;
    try {
      final IModuleFeedbackChannel agentChannel = AgentShim.getAgent ().IAgent_getModuleFeedback ();
      log = new SimpleModuleFeedbackChannel (agentChannel, "Errors");
    } catch (final AgentNotAvailableException e) {
      AgentShim.handleError ("The unthinkable has happened", e);
    }
    
    out = log;
  }
}
