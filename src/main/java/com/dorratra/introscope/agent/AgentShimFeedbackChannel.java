package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.AsynchFeedbackChannel;

/**
 * Feedback channel used by the AgentShim for messages reported before
 * the delegate agent is available.
 */
public class AgentShimFeedbackChannel extends AsynchFeedbackChannel {

    /**
     * Writes to the default system error target until configured otherwise.
     */
    public AgentShimFeedbackChannel() {
        this( "DefaultSystemError" );
    }

    public AgentShimFeedbackChannel( String pDefaultOutputTarget ) {
        // Messages from this channel are labelled with the IntroscopeAgent name.
        super( "IntroscopeAgent", pDefaultOutputTarget );
    }
}
