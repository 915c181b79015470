package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A default implementation, creating sets without thread locals.
 * 
 *
 */
public class ConcurrentSetFactory implements IAgedSetFactory {

	public IAgedSet getAgedSet(IModuleFeedbackChannel feedback) {
		// No thread locals and no heartbeat, so these sets are never aged by a cleaner.
		return new ConcurrentSet(feedback, false);
	}

}
