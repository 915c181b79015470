/*
 * A mutable holder for a merge's success flag, message and output text. toString returns only the
 * output, so it gives null until setMergeOutput is called.
 */
package com.dorratra.introscope.agent.upgrade.merge;

public class MergeResult {
	
	private boolean fSuccess;
	private String fMessage;
	private String fMergeOutput;
	
	public boolean isSuccess() {
		return fSuccess;
	}
	
	public void setSuccess(boolean success) {
		fSuccess = success;
	}
	
	public String getMessage() {
		return fMessage;
	}

	public void setMessage(String message) {
		fMessage = message;
	}

	public String getMergeOutput() {
		return fMergeOutput;
	}

	public void setMergeOutput(String mergeOutput) {
		fMergeOutput = mergeOutput;
	}
	
	public String toString() {
		return fMergeOutput;
	}
}
