package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.naming.NameNotFoundException;

/**
 * Platform-dependent helper for cross process data.
 */
public interface IPlatformCrossProcessDataHelper extends Comparable
{
    /**
     * Returns whether this implementation is valid for the current platform
     * 
     */
    int isValidForPlatform() throws NameNotFoundException;
    /**
     * Initializations that need to be done at the appserver startimte.  i.e registering listeners
     * @return boolean indicating whether the required intiialziation succeeded
     */
    boolean initialize(IModuleFeedbackChannel feedback);
    /**
     * Teardown of what was set up in initialize.
     */
    void teardown(IModuleFeedbackChannel feedback);
    /**
     * Returns the current cross process data, creating it if requested.
     */
    SharedCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback);
    /**
     * Allows for each platform to use various code locations to propogate the sequence id.
     */
    void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback);

    /**
     * Platform type code; its values are left to each implementation.
     */
    int getPlatformType();
    
}
