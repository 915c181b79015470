package com.dorratra.util.finder;

import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.InputStream;

/**
 * Class which finds an IndexedProperties profile embedded in the jar files of this programs
 * classpath.  This class looks for the resource by checking either:
 * <ul>
 *   <li> The system property specifed in profileResourceLocationKey.</li>
 *   <li> The package location of the sourceLoaderClass with the profileFileName appended to it.</li>
 * </ul>
 */
public class EmbeddedResourceProfileFinder
implements IIndexedPropertiesFinder
{
	private final IStringLocalizer fLocalizer;
	private final String fProfileFileName;
	private final String fProfileResourceLocationKey;
	private final Class fSourceLoaderClass;
	
	/**
	 * Loads the resource relative to this class, so the default location is this class's package.
	 */
	public EmbeddedResourceProfileFinder( final IStringLocalizer local, final String profileFileName, final String profileResourceLocationKey )
	throws ClassNotFoundException
	{
		this(local, profileFileName, profileResourceLocationKey, EmbeddedResourceProfileFinder.class);
	}

	public EmbeddedResourceProfileFinder(
			final IStringLocalizer local, final String profileFileName, final String profileResourceLocationKey, final Class sourceLoaderClass
	)
	{
		Assertion.wilyAssert( local != null );
		Assertion.wilyAssert( profileFileName != null );
		Assertion.wilyAssert( profileResourceLocationKey != null );
		Assertion.wilyAssert( sourceLoaderClass != null );

	  	fLocalizer = local;
		fProfileFileName = profileFileName;
		fProfileResourceLocationKey = profileResourceLocationKey;
		fSourceLoaderClass = sourceLoaderClass;

	}


	/**
	 * Returns null on any failure and reports it through feedback instead of throwing; the inner
	 * catch names the resource, the outer one cannot.
	 */
	public IndexedProperties IIndexedPropertiesFinder_findProperties( final IIndexedPropertiesFinderFeedback feedback )
	{

		IndexedProperties resultProps = null;
		String statusMessage = "";

		try {
			statusMessage = fLocalizer.IStringLocalizer_getLocalizedString( "Profile_Search_Resource_Loader_Attempt_Message" );
			feedback.IIndexedPropertiesFinderFeedback_feedbackStatus(statusMessage);

			/* System property first, else the package location of the loader Class */
			String resource = System.getProperty(fProfileResourceLocationKey);
			// The system property, when set, is used as given and takes precedence over the
			// class-derived path.
			if (resource == null) {
				// The package of the class becomes the directory: for a.b.C and file p.properties
				// the path is /a/b/p.properties, so the file sits beside the class.
				resource = "/" + fSourceLoaderClass.getName().substring(0, fSourceLoaderClass.getName().lastIndexOf('.') + 1);
				// This replace also affects dots inside fProfileFileName only if appended earlier,
				// which is why the file name is added after it.
				resource = resource.replace('.', '/');
				resource += fProfileFileName;
			}

			try {
				InputStream in = fSourceLoaderClass.getResourceAsStream(resource);
				if (in != null) {

					resultProps = new IndexedProperties();
					resultProps.load(in);
					// The stream is closed only when load succeeds; an exception from load skips
					// this close.
					in.close();

					statusMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString( "Profile_Search_Resource_Loader_Succeeded_Message", resource );
					feedback.IIndexedPropertiesFinderFeedback_feedbackSuccess(statusMessage);

				} else {
					statusMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString( "Profile_Search_Resource_Loader_Resource_Not_Found_Message", resource );
					feedback.IIndexedPropertiesFinderFeedback_feedbackFailure(statusMessage);
					// Reset so a caller never receives a half-filled properties object.
					resultProps = null;
				}
			} catch (Throwable t) {
				statusMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString( "Profile_Search_Resource_Loader_Failed_With_Name_Message", resource, t.getClass().getName(), t.getMessage() );
				feedback.IIndexedPropertiesFinderFeedback_feedbackFailure( statusMessage );
				resultProps = null;
			}

		} catch (Throwable t2) {
			statusMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString( "Profile_Search_Resource_Loader_Failed_No_Name_Message", t2.getClass().getName(), t2.getMessage() );
			feedback.IIndexedPropertiesFinderFeedback_feedbackFailure( statusMessage );
			resultProps = null;
		}
		return resultProps;


	}

}
