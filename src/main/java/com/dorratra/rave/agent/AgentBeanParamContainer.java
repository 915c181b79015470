package com.dorratra.rave.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Container for holding agent params while agent bean is created and activated.
 */
class AgentBeanParamContainer {

  /**
   * Carries the agent and feedback channel into bean activation, which accepts a single parameter
   * object.
   */
  final RaveAgent  rageAgent;
  final IModuleFeedbackChannel feedback;

  AgentBeanParamContainer(RaveAgent rageAgent, IModuleFeedbackChannel feedback) {
    this.rageAgent = rageAgent;
    this.feedback = feedback;
  }
}
