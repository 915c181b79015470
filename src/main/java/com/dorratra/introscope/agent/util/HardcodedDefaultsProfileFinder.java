/*
 * Builds a new IndexedProperties on every call that holds only three transport entries: TCP to
 * localhost on port 5001. It then sends a localized fallback message through the caller's
 * feedback.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.IIndexedPropertiesFinder;
import com.dorratra.util.finder.IIndexedPropertiesFinderFeedback;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * 
 * Generate suitable hardcoded defaults if the .profile could not be found.
 *
 */
public class HardcodedDefaultsProfileFinder implements IIndexedPropertiesFinder
{
	private final IStringLocalizer fLocalizer;
	
	public HardcodedDefaultsProfileFinder(IStringLocalizer local)
	{
		// The localizer is required because every findProperties call dereferences it.
		Assertion.wilyAssert(local != null);
		fLocalizer = local;
	}

	/**
	 * Return defaults
	 */
	public IndexedProperties IIndexedPropertiesFinder_findProperties(IIndexedPropertiesFinderFeedback feedback)
	{
		IndexedProperties ii = new IndexedProperties();
		
		// Transport defaults
		ii.put("introscope.agent.enterprisemanager.transport", "TCP");
		ii.put("introscope.agent.enterprisemanager.transport.tcp.host", "localhost");
		// The port is stored as the string "5001", like the other values.
		ii.put("introscope.agent.enterprisemanager.transport.tcp.port", Integer.toString(5001));
		
		// Feedback
		String msg = fLocalizer.IStringLocalizer_getLocalizedString("Agent_Profile_Search_Falling_Back_On_Defaults_Message");
		// Status is reported only after the properties are built, and a null feedback makes this
		// call throw.
		feedback.IIndexedPropertiesFinderFeedback_feedbackStatus(msg);
		return ii;
	}

}
