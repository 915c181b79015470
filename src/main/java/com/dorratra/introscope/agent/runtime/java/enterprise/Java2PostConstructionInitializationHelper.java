package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IAgent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class for plugins that need to do some initialization after the agent has been constructed,
 * but before it has been initialized.
 */
public class Java2PostConstructionInitializationHelper {

    private static volatile ArrayList konPostConstructionInitialize = new ArrayList();
    
    public static void initialize(Java2PostConstructionInitializationCallBack callBack) throws Exception {
    	// Registration after onPostConstructionInitialize has run throws NullPointerException,
    	// since the list has been set to null.
    	konPostConstructionInitialize.add(callBack);
    }
    public static void onPostConstructionInitialize(IAgent agent) {
    	// Callbacks run in registration order; an exception from one stops the rest and the list
    	// is not cleared.
    	Iterator i=konPostConstructionInitialize.iterator();
    	while (i.hasNext()) {
    		Java2PostConstructionInitializationCallBack cb = (Java2PostConstructionInitializationCallBack)i.next();
    		cb.onPostConstructionInitialize(agent);
    	}
    	konPostConstructionInitialize.clear();
        // Setting the field to null makes this a one-time step; a second call throws
        // NullPointerException.
        konPostConstructionInitialize = null;
    }
}
