/*
 * Wraps an existing feedback channel under a module name, so dumped lines are labelled
 * "Properties" or with a file name.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.util.feedback.ADefaultModuleFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class Feedback extends ADefaultModuleFeedbackChannel {

    protected Feedback(IModuleFeedbackChannel original, String moduleName) {
        super(original, moduleName);
    }

}
