/*
 * Adapts the properties finder's feedback callbacks to a module feedback channel given at
 * construction: status and success messages are logged at info level and failures at warn level,
 * with the message text passed through unchanged.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.finder.IIndexedPropertiesFinderFeedback;
import com.dorratra.wilyassert.Assertion;

final class AgentProfileFeedbackChannel implements IIndexedPropertiesFinderFeedback
{
    private final IModuleFeedbackChannel fFeedback;

    public AgentProfileFeedbackChannel(IModuleFeedbackChannel feedback)
    {
        super();
        // This assertion requires a non-null feedback channel whenever
        // assertions are checked.
        Assertion.wilyAssert(feedback != null);
        fFeedback = feedback;

    }

    public void IIndexedPropertiesFinderFeedback_feedbackStatus(String message)
    {
        fFeedback.info(message);
    }

    public void IIndexedPropertiesFinderFeedback_feedbackFailure(String message)
    {
        // Failures are the only callback logged above info, so they stand out from routine status
        // output.
        fFeedback.warn(message);
    }

    public void IIndexedPropertiesFinderFeedback_feedbackSuccess(String message)
    {
        fFeedback.info(message);
    }

}
