/*
 * Logs every system property and agent property as sorted key=value lines, but only when the
 * supportability switch is on.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.HashMap;
import java.util.Map;

public class AgentService extends Service implements IAgentService {

    public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(IAgent agent, Map unused)
        throws Exception {
        if(KProperties.propertyIsTrue(KProperties.kIntroscopeSupportabilityProperty ,
                    agent.IAgent_getIndexedProperties())){
            log = agent.IAgent_getModuleFeedback();
            // Agent properties are added after system properties, so an agent value replaces a
            // system value with the same key before dumping.
            Map allProperties = new HashMap();
            allProperties.putAll(System.getProperties());
            allProperties.putAll(agent.IAgent_getIndexedProperties());
            dumpProperties(allProperties);

        }
    }

}
