/*
 * Collects name/value pairs one at a time and later copies them all into a caller's map,
 * overwriting any keys already there.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Map;

public class ParameterGatheringCallback implements IComponentParameterCallback
{
    private Map fParms = new HashMap(3);


    public void addParameter(String name, String value)
    {
        fParms.put(name, value);
    }

    public void IComponentParameterCallback_addParameters(Map parameters)
    {
        parameters.putAll(fParms);
    }
}
