/*
 * Forms the base for dynamic instrumentation notifications. Each incoming result goes to
 * receiveResult, and a result flagged as last closes the notification. Closing runs
 * executeOnClosing at most once, guarded by a synchronized flag. It then closes the parent
 * Callback, which BaseDINotification's wrapping constructor sets through setParentCallback.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;

public abstract class ABaseDINotification implements IBaseDINotification
{	
	private Callback fParentCallback;
	private boolean fIsClosed = false;
	
	protected abstract void receiveResult(DynamicInstrumentationResult result) throws ConnectionException;
	
//  make this unsubclassable
	public final void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		receiveResult(result);
		// The subclass sees the last result before closing fires.
		if(result.isLastResult())
		{
			close();
		}
	}

	public abstract void executeOnClosing() throws ConnectionException;

//  make this unsubclassable
	public final void closing() throws ConnectionException
	{
		// setClosed returns the previous flag, so only the first call, whether direct or through
		// close, runs executeOnClosing.
		if(!setClosed())
		{
			executeOnClosing();
		}
	}

	void setParentCallback(Callback parent)
	{
		this.fParentCallback = parent;
	}
	
	private void close() throws ConnectionException
	{
		closing();
		if(this.fParentCallback != null)
		{
			this.fParentCallback.close();
		}
		// Cleared so a later close cannot close the same parent again.
		this.fParentCallback = null;
	}
	
	private synchronized boolean setClosed() 
	{
		boolean oldVal = this.fIsClosed;
		this.fIsClosed = true;
		return oldVal;
	}
	
	private synchronized boolean isClosed() 
	{
		return fIsClosed;
	}
}
