package com.dorratra.introscope.agent.util;

import com.dorratra.util.extension.DelegatingClassLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The class loader of HelperFactory for one pair of loaders: after the bootstrap classes it looks
 * in the application's class loader first, then in the agent's.
 */
public class HelperClassLoader extends DelegatingClassLoader
{
    public HelperClassLoader(ClassLoader applicationClassLoader, ClassLoader agentClassLoader
            , IModuleFeedbackChannel feedback)
    {
        // The array order sets the search order, so an application class hides an agent class of
        // the same name.
        super(null, new ClassLoader[] { applicationClassLoader, agentClassLoader });
    }
}
