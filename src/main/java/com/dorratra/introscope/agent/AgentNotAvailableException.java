/*
 * Checked exception with an optional message; AgentShim throws it when the delegate agent cannot
 * be obtained or created.
 */
package com.dorratra.introscope.agent;

public final class AgentNotAvailableException extends Exception {
    private static final long serialVersionUID = 6374630696467251123L;

	public AgentNotAvailableException() {
        super();
    }

    public AgentNotAvailableException(String pMessage) {
        super(pMessage);
    }
}
