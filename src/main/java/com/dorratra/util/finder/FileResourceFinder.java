/*
 * Locates a file-backed resource whose path is read from a named system property, reporting each
 * step through the caller's feedback object with localized messages. The find method reads the
 * property, wraps the path in a FileBasedResource, and opens its contents once to prove it is
 * readable before reporting success; the finally block closes that probe stream. An unset
 * property, or any Throwable during the attempt, is reported as a failure and yields null.
 */
package com.dorratra.util.finder;

import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class which finds an IResource residing within the local 
 * computer's file system, at the path given by a system property.
 */

public class FileResourceFinder
implements IResourceFinder
{

	private final String fSystemProperty;
	private final String fResourceToFindNameKey;

	public FileResourceFinder( final String systemProperty, final String resourceToFindNameKey ) 
	{
		Assertion.wilyAssert(systemProperty != null);
		Assertion.wilyAssert(resourceToFindNameKey != null);
		fSystemProperty = systemProperty;
		fResourceToFindNameKey = resourceToFindNameKey;
	}

	public IResource IResourceFinder_findResource( final IResourceFinderFeedback feedback )
	{
		IResource resultResource = null;

		InputStream testStream = null;
		String statusMessage = "";
		String filePath = null;
		// Fetched outside the try, so a failure here reaches the caller instead of being reported
		// through the feedback.
		IStringLocalizer localizer = feedback.IResourceFinderFeedback_getStringLocalizer();
		try {
			
			statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString(
				"Resource_Finder_Loader_System_Property_Attempt_Message", fResourceToFindNameKey, true,
				fSystemProperty, false
			);
			feedback.IResourceFinderFeedback_feedbackStatus( statusMessage );

			/*
			 * check system property for the filePath
			 */
			filePath = System.getProperty( fSystemProperty );
			if (filePath != null) {
				statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString( 
					"Resource_Finder_Loader_Attempt_Message", "Resource_Finder_File_Type", 
					true, filePath, false
				);
				feedback.IResourceFinderFeedback_feedbackStatus( statusMessage );
				resultResource = new FileBasedResource( filePath );
				// Opening the contents is the existence check: if the file cannot be read, this
				// throws and control jumps to the catch, so success is never reported for an
				// unreadable path.
				testStream = resultResource.IResource_getContents();
				statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString(
					"Resource_Finder_Succeeded_Message", "Resource_Finder_File_Type",
					true, filePath, false
				);
				feedback.IResourceFinderFeedback_feedbackSuccess( statusMessage );
			} else {
				statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString( "Resource_Finder_Resource_Not_Found_Message", 
					fResourceToFindNameKey, true, "Resource_Finder_System_Property_Type", true
				);
				feedback.IResourceFinderFeedback_feedbackFailure( statusMessage );
			}

		} catch ( Throwable t ) {
			// filePath is still null here if the failure came before the property was read.
			statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString(
				"Resource_Finder_Failed_Message", filePath, t.getClass().getName(), t.getMessage()
			);
			feedback.IResourceFinderFeedback_feedbackFailure( statusMessage );
			resultResource = null;
		} finally {
			if ( testStream != null ) {
				try {
					testStream.close();
				} catch ( IOException e ) {
				}
			}
		}

		return ( resultResource );

	}

}
