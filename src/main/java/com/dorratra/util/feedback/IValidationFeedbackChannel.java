/*
 * Collects validation feedback as informative and erroneous messages; the has methods tell whether
 * any exist, and the get methods return them as arrays.
 */
package com.dorratra.util.feedback;

//////////////////////////////////////////////////////////////////
// Specific feedback interfaces
//////////////////////////////////////////////////////////////////
public interface IValidationFeedbackChannel {

    /** informative messages */
    void info(String infoMsg);

    boolean hasInfo();

    String[] getInfos();

    /** erroneous messages */
    void error(String errMsg);

    void error(String errMsg, Throwable t);

    boolean hasError();

    String[] getErrors();
}
