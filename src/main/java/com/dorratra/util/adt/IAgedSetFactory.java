/*
 * Builds an IAgedSet bound to the given feedback channel.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface IAgedSetFactory {
	
	public IAgedSet getAgedSet(IModuleFeedbackChannel feedback);
	
}
