package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Callback wrapper for instrumentation notifications; subclasses give the result type and a copy
 * bound to another PostOffice.
 */
public abstract class BaseDINotification extends Callback
{
	/**
	 * Returns the result type that the wrapped implementation provides.
	 * @return Result type, a DynamicInstrumentationResult
	 */
	public abstract Class getResultType();
	
	/**
	 * Returns a new wrapper of the same kind for the given PostOffice and callback.
	 */
	public abstract BaseDINotification getCloneInstance(PostOffice postOffice, ICallback call);
	
	/**
	 * Wraps the given notification for the given PostOffice and registers
	 * this callback as the notification's parent.
	 */
	public BaseDINotification(PostOffice postOffice, Class callbackInterface , ABaseDINotification wrappedCallback)
	{
		super(postOffice, callbackInterface,  wrappedCallback);
		// Registers this callback as the notification's parent so the notification can close it
		// after the last result. Only this constructor does so.
		wrappedCallback.setParentCallback(this);
	}

	/**
	 * Does not register a parent, so the wrapped notification will not close this callback itself.
	 */
	public BaseDINotification(PostOffice postOffice, IBaseDINotification wrappedCallback)
	{
		super(postOffice, IBaseDINotification.class, wrappedCallback);
	}

	public BaseDINotification(IBaseDINotification wrappedCallback)
	{
		super(IBaseDINotification.class, wrappedCallback);
	}
	
	/**
	 * Takes any ICallback and sets no parent link.
	 */
	protected BaseDINotification(PostOffice postOffice, Class callbackInterface, ICallback wrappedCallback)
	{
		super(postOffice, callbackInterface, wrappedCallback);
	}
	
	public BaseDINotification() 
	{
		super();
	}
}
