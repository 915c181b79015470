package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;

/**
 * Stands for a message that a link received but could not read, for example because a class it
 * holds is not known here. The post office logs it and does not hand it to the mailbox.
 */
public class CorruptedMessage extends AMessage {
    private static final long serialVersionUID = 1L;

    /**
     * The text of the read failure, shown after the destination in toString.
     */
    private final String fProblem;

    public CorruptedMessage(String problem) {
        super(null);
        fProblem = problem;
    }

    public boolean getHubShouldDirectDeliver() {
        return true;
    }

    public String toString(Address destination) {
        return super.toString(destination) + ": " + fProblem;
    }
}
