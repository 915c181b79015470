/*
 * Collects validation messages in memory instead of writing them anywhere: info and error strings
 * go into two synchronized lists, and the getters return array copies so callers can read them
 * while more are added.
 */
package com.dorratra.util.feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultValidationFeedbackChannel implements IValidationFeedbackChannel {

    public DefaultValidationFeedbackChannel() {
        super();
    }
    
    
    
    public void info(String message) {
        fInfos.add(message);
    }

    public boolean hasInfo() {
        return !fInfos.isEmpty();
    }

    public String[] getInfos() {
        return (String[]) fInfos.toArray(new String[fInfos.size()]);
    }


    public void error(String message) {
        fErrors.add(message);
    }

    /**
     * The cause's message is appended after four spaces; a null cause throws NullPointerException.
     */
    public void error(String message, Throwable cause) {
        fErrors.add(message + "    " + cause.getMessage());
    }

    public boolean hasError() {
        return !fErrors.isEmpty();
    }

    public String[] getErrors() {
        return (String[]) fErrors.toArray(new String[fErrors.size()]);
    }


    private List fInfos = Collections.synchronizedList(new ArrayList());
    private List fErrors = Collections.synchronizedList(new ArrayList());
    
}
