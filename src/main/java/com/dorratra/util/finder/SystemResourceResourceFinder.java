/*
 * Finds a resource named by a system property: it reads the property, builds a class-path resource
 * from its value, and reports each step through the feedback, using the feedback's own localizer
 * for every message. Any failure yields null, so a CompoundResourceFinder goes on to its next
 * finder.
 */
package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;
import com.dorratra.util.resource.SystemResourceBasedResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Class which finds an IResource on the system class path, under the resource name given by a
 * system property.
 */

public class SystemResourceResourceFinder
implements IResourceFinder
{

	/**
	 * Name of the system property whose value is the resource name.
	 */
	private final String fSystemProperty;
	/**
	 * Localizer key for what is being looked for, used in the attempt and not-found messages.
	 */
	private final String fResourceToFindNameKey;

	public SystemResourceResourceFinder( final String systemProperty, final String resourceToFindNameKey )
	{
		Assertion.wilyAssert(systemProperty != null);
		Assertion.wilyAssert(resourceToFindNameKey != null);
		fSystemProperty = systemProperty;
		fResourceToFindNameKey = resourceToFindNameKey;
	}

	/**
	 * Reports through feedback and returns null when the property is not set or names no class
	 * path resource.
	 */
	public IResource IResourceFinder_findResource( final IResourceFinderFeedback feedback )
	{
		IResource resultResource = null;
		String resourceName = null;
		// Fetched before the try so the catch block can still format its message; a null feedback
		// fails here, outside the try, and the exception reaches the caller.
		IStringLocalizer localizer = feedback.IResourceFinderFeedback_getStringLocalizer();
		try {
			feedback.IResourceFinderFeedback_feedbackStatus( localizer.IStringLocalizer_getFormattedLocalizedString(
				"Resource_Finder_Loader_System_Property_Attempt_Message", fResourceToFindNameKey, true,
				fSystemProperty, false
			) );

			resourceName = System.getProperty( fSystemProperty );
			if (resourceName != null) {
				feedback.IResourceFinderFeedback_feedbackStatus( localizer.IStringLocalizer_getFormattedLocalizedString(
					"Resource_Finder_Loader_Attempt_Message", "Resource_Finder_System_Resource_Type",
					true, resourceName, false
				) );
				// The constructor checks that the system class loader finds the resource.
				resultResource = new SystemResourceBasedResource( resourceName, localizer );
				feedback.IResourceFinderFeedback_feedbackSuccess( localizer.IStringLocalizer_getFormattedLocalizedString(
					"Resource_Finder_Succeeded_Message", "Resource_Finder_System_Resource_Type",
					true, resourceName, false
				) );
			} else {
				feedback.IResourceFinderFeedback_feedbackFailure( localizer.IStringLocalizer_getFormattedLocalizedString(
					"Resource_Finder_Resource_Not_Found_Message",
					fResourceToFindNameKey, true, "Resource_Finder_System_Property_Type", true
				) );
			}
		} catch ( Throwable t ) {
			// Any Throwable from a feedback call, the property read or the resource constructor
			// ends here; resourceName is still null if the failure came before the property was
			// read.
			feedback.IResourceFinderFeedback_feedbackFailure( localizer.IStringLocalizer_getFormattedLocalizedString(
				"Resource_Finder_Failed_Message", resourceName, t.getClass().getName(), t.getMessage()
			) );
			// Drops a resource already built when a later step, such as the success message,
			// threw.
			resultResource = null;
		}

		return ( resultResource );
	}

}
