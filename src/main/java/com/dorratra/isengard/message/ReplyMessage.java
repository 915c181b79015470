/*
 * Answers one InvocationMessage with the same call id and either the method's result or the
 * exception it threw.
 */
package com.dorratra.isengard.message;

import com.dorratra.isengard.postoffice.Address;

/**
 * The result of an {@link InvocationMessage}, or the exception the called method threw.
 */
public class ReplyMessage extends AMessage {
    private static final long serialVersionUID = 1L;

    private final int fCallId;
    private final Object fResult;
    private final Throwable fException;

    public ReplyMessage(Address source, int callId, Object result, Throwable exception) {
        super(source);
        fCallId = callId;
        fResult = result;
        fException = exception;
    }

    public int getCallId() {
        return fCallId;
    }

    public Object getResult() {
        return fResult;
    }

    public Throwable getException() {
        return fException;
    }

    /**
     * Overrides the default false, so replies are delivered directly instead of waiting in the
     * post office's queue.
     */
    public boolean getHubShouldDirectDeliver() {
        return true;
    }
}
