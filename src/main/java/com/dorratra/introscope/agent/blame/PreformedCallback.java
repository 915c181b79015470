/*
 * Supplies component parameters that are fixed when the callback is built: either a single
 * name/value pair or a prepared HashMap.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PreformedCallback implements IComponentParameterCallback
{
    protected String fName1;
    protected String fValue1;
    protected HashMap fParams;

    public PreformedCallback(String paramName, String paramValue)
    {
        fName1 = paramName;
        fValue1 = paramValue;
    }

    public PreformedCallback(HashMap params)
    {
        fParams = params;
    }

    /**
     * The single pair is written first and map entries after it. A map entry with the same key
     * therefore replaces the single pair's value, and entries whose key is null are left out.
     */
    public void IComponentParameterCallback_addParameters(Map parameters)
    {
        if (fName1 != null)
        {
            parameters.put(fName1, fValue1);
        }
        if (fParams != null && fParams.size() > 0)
        {
            for (Iterator iter = fParams.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String)entry.getKey();
                if (key != null)
                {
                    parameters.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
