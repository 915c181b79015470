package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;

/**
 * Makes the post-construction callback for agents that a host or the API starts, not premain.
 */
public class Java15AgentInitializationCallBackFactory {

    public static Java2PostConstructionInitializationCallBack createObject() {
        // false: this callback is not for an agent started by premain.
        return new Java15AgentInitializationCallBack(false);
    }
}
