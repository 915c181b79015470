/*
 * Abstract per-instance holder that binds one transaction element, fixed at construction, to error
 * state; subclasses decide how the throwable and the error message are stored and returned.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

public abstract class WilyTransactionInstance {

	protected final ITransactionElement fElement;
	
	public WilyTransactionInstance(ITransactionElement element) {
		fElement = element;
	}
	public final ITransactionElement getTransactionElement() {
		return fElement;
	}
	
    public abstract void setError(Throwable throwable);
    public abstract Throwable getError();

    public abstract void setErrorMessage(String errorMessage);
    public abstract String getErrorMessage();

}
