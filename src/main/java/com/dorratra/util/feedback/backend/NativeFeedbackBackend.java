package com.dorratra.util.feedback.backend;

import com.dorratra.util.feedback.backend.log4j.Log4JBackend;

/**
 * Hands out the backend the feedback channels write to, which is the log4j one.
 */
public final class NativeFeedbackBackend {

    private NativeFeedbackBackend() {    }

    public static IFeedbackBackend getNativeFeedbackBackend() {
        // Every feedback channel that asks here gets this one backend.
        return Log4JBackend.getLog4JBackend();
    }
}
