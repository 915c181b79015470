/*
 * Checked exception from agent thread-dump requests that may carry a ThreadDumpError.Status and
 * message arguments; getAgentError turns three of those statuses into a localized ThreadDumpError.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.common15.properties.Messages;

public class TDAgentException extends Exception {
	
	private static final long serialVersionUID = -266616465617808680L;
	
	private ThreadDumpError.Status type;
	private Object [] args;

	public TDAgentException(String message, Throwable thr) {
		super(message,thr);
	}


	public TDAgentException(String message) {
		super(message);
	}


	public TDAgentException(ThreadDumpError.Status type, String message) {
		super(message);
		this.type = type;
	}


	/**
	 * Leaves the message null and copies args2 into a new array, so later changes to the caller's
	 * array do not reach it; args2 must not be null.
	 */
	public TDAgentException(ThreadDumpError.Status type, Object[] args2) {
		this.type= type;
		this.args = new Object[args2.length];
		for (int i=0; i<args2.length; i++)
          this.args[i]= args2[i];
	}


	public void setType(ThreadDumpError.Status type) {
		this.type = type;
	}

	public ThreadDumpError.Status getType() {
		return this.type;
	}
	
	/**
	 * Matches on status code, so type must be set first. SizeoFTDExceedMax reads args[0] and
	 * args[1] into its message, so it needs the argument-array constructor with at least two
	 * values. Any other status returns null.
	 */
	public ThreadDumpError getAgentError(){
		if(type.getCode()==ThreadDumpError.Status.ThreadDumpNotActive.getCode()){
			ThreadDumpError e = new ThreadDumpError(Messages.getString("ThreadDumpImpl.TDAgentNotSupporeted"), ThreadDumpError.Status.ThreadDumpNotActive);
			return e;
		} else if (type.getCode() == ThreadDumpError.Status.SizeoFTDExceedMax.getCode()) {
			ThreadDumpError e = new ThreadDumpError(Messages.getString("ThreadDumpHelper.MaxThreadSizeExceeded", new Object[]{args[0],args[1]}), ThreadDumpError.Status.SizeoFTDExceedMax);
			return e;
		} else if (type.getCode() == ThreadDumpError.Status.AgentBusy.getCode()) {
			ThreadDumpError e = new ThreadDumpError(Messages.getString("ThreadDumpImpl.AgentBusy"), ThreadDumpError.Status.AgentBusy);
			return e;
		}
		return null;
	}
		
	
}
