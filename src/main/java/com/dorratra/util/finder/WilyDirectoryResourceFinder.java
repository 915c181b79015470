/*
 * Locates a file-backed resource with a fixed file name inside a given base directory, reporting
 * progress through the caller's feedback object with localized messages. The full path is
 * canonicalized first, then wrapped in a FileBasedResource whose contents are opened once as a
 * readability probe and closed in the finally block. Any Throwable during the attempt is reported
 * as a failure and yields null.
 */
package com.dorratra.util.finder;

import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class which finds an IResource residing within a specified Wily directory on the computer's file system.
 */

public class WilyDirectoryResourceFinder
implements IResourceFinder
{


	private final String fDirectoryName;
	private final String fFileName;
	private final String fResourceToFindNameKey;


	public WilyDirectoryResourceFinder(final String baseDirectoryName, final String fileName, final String resourceToFindNameKey)
	{
		Assertion.wilyAssert(resourceToFindNameKey != null);
		Assertion.wilyAssert(fileName != null);
		fDirectoryName = baseDirectoryName;
		fFileName = fileName;
		fResourceToFindNameKey = resourceToFindNameKey;
	}
	

	public IResource IResourceFinder_findResource( final IResourceFinderFeedback feedback )
	{
		IResource resultResource = null;

		String fullPath;

		String statusMessage = "";

		InputStream testStream = null;
		// Path building happens before the try, so an exception from ExtendedFile or
		// safeGetCanonicalPath reaches the caller rather than the feedback.
		ExtendedFile wilyDirectory = new ExtendedFile(fDirectoryName);
		fullPath = new ExtendedFile(wilyDirectory, fFileName).safeGetCanonicalPath();
		IStringLocalizer localizer = feedback.IResourceFinderFeedback_getStringLocalizer();
		try {
			statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString(
			    "Resource_Finder_Working_Directory_Attempt_Message", fResourceToFindNameKey, true, fullPath, false
			   );
			feedback.IResourceFinderFeedback_feedbackStatus( statusMessage );
			resultResource = new FileBasedResource( fullPath );
			// Opening the stream is the only existence check; an unreadable file throws into the
			// catch, which discards the resource built just above.
			testStream = resultResource.IResource_getContents();
			statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString(	
				"Resource_Finder_Succeeded_Message", fFileName, fullPath 
			);
			feedback.IResourceFinderFeedback_feedbackSuccess( statusMessage );

		} catch ( Throwable t ) {
			statusMessage = localizer.IStringLocalizer_getFormattedLocalizedString(
				"Resource_Finder_Failed_Message", fResourceToFindNameKey, true, t.getClass().getName(), 
				false, t.getMessage(), false
			);
			feedback.IResourceFinderFeedback_feedbackFailure( statusMessage );
			resultResource = null;
		} finally {
			if ( testStream != null ) {
				try {
					testStream.close();
				} catch ( IOException e ) {}
			}
		}

		return ( resultResource );

	}

}
