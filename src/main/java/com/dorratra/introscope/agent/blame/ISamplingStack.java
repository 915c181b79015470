package com.dorratra.introscope.agent.blame;

/**
 * This is a signal stack for sampling
 *
 */
public interface ISamplingStack{
	 /**
	  * Only stores and returns a flag; what the flag controls is left to the callers.
	  */
	 public void setSetSamplingSkipFlag(boolean skipFlag);
	 public boolean getSetSamplingSkipFlag();
}
