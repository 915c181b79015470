package com.dorratra.util.feedback;

import java.util.Properties;

/**
 * This interface represents an application log, which serves as the root for
 * a tree of modules.
 */
public interface IApplicationFeedbackChannel extends IModuleFeedbackChannel {


		/**
		 * Sets the root logger to verbose. The implementation may do nothing.
		 */
    public void setRootVerbose();


    /**
     * This reports whether the given properties hold logging settings that setConfiguration would
     * apply.
     */
    public boolean containsLoggingConfiguration(Properties props);
    
    public void setConfiguration(Properties props);

}
