package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Simply attempts to locate jar files in a particular
 * directory and load them. 
 * @see IExtensionLocator
 */
public final class ShallowJarExtensionLocator implements IExtensionLocator
{
	private final IModuleFeedbackChannel fFeedback;
	private final ExtendedFile fDirectory;
	/* If true, then try and load any eclipse plugins we
	 * find as an extension. If false, then simply try
	 * and do something simplistic with the jar and don't
	 * treat it as an eclipse plugin. */
	private final boolean fLoadEclipsePlugins;
	
	private final IValidationFeedbackChannel fValidationFeedback;
	
	/**
	 * Constructor, passes through to the larger constructor, using 'false' for
	 * eclipse extensions mode.
	 * @param feedback feedback channel to use while locating extensions.
	 * @param localizer string localizer to use.
	 * @param directoryWithJars directory to scan for jars that could be extensions.
	 */
	public ShallowJarExtensionLocator(final IModuleFeedbackChannel feedback, final IStringLocalizer localizer, final ExtendedFile directoryWithJars)
		{
		// Eclipse plugins are not treated as extensions by default.
		this(feedback, localizer, directoryWithJars, false);
		}
	
	/**
	 * Constructor, passes through to the larger constructor, with NULL validation feedback
	 * channel.
	 * @param feedback feedback channel to use while locating extensions.
	 * @param localizer string localizer to use.
	 * @param directoryWithJars directory to scan for jars that could be extensions.
	 * @param loadEclipsePluginsAsExtensions If true, consider an eclipse plugin as an extension.
	 * @see com.dorratra.util.feedback.IValidationFeedbackChannel
	 */
	public ShallowJarExtensionLocator(final IModuleFeedbackChannel feedback, final IStringLocalizer localizer, final ExtendedFile directoryWithJars, 
			final boolean loadEclipsePluginsAsExtensions)
		{
		// No validation channel is supplied, so validation messages are discarded.
		this(feedback, localizer, directoryWithJars, loadEclipsePluginsAsExtensions, null);
		}
	
	
	/**
	 * Constructor for a locator. Upon a call to {@link #IExtensionLocator_locateExtensionProxies()}, it will simply scan
	 * the input directory object for any file that ends in "jar". It will then perform some validation
	 * on the found jar file as a potential extension proxy.
	 * @param feedback feedback channel to use while locating extensions.
	 * @param localizer string localizer to use.
	 * @param directoryWithJars directory to scan for jars that could be extensions.
	 * @param loadEclipsePluginsAsExtensions If true, consider an eclipse plugin as an extension.
	 * @param validationFeedback feedback channel about the success of loading any particular plugin.
	 * May be NULL.
	 * @see com.dorratra.util.feedback.IValidationFeedbackChannel
	 */
	public ShallowJarExtensionLocator(final IModuleFeedbackChannel feedback, final IStringLocalizer localizer, final ExtendedFile directoryWithJars, 
			final boolean loadEclipsePluginsAsExtensions,
			final IValidationFeedbackChannel validationFeedback)
		{
		Assertion.wilyAssert(feedback != null);
		Assertion.wilyAssert(localizer != null);
		Assertion.wilyAssert(directoryWithJars != null);
		
		// Only the validation channel is documented as nullable; the other arguments are stored as
		// given.
		fFeedback = feedback;
		fDirectory = directoryWithJars;
		fLoadEclipsePlugins = loadEclipsePluginsAsExtensions;
		fValidationFeedback = validationFeedback;
		}

	/**
	 * The validation channel is optional; with none, info messages are dropped rather than sent to
	 * the module channel.
	 */
	private void logInfoValidationFeedback(final String msg)
		{
		//We allow our validation feedback to be null. We can simply make sure we don't log anything
		//in the case where it is.
		if (fValidationFeedback != null)
			{
			fValidationFeedback.info(msg);
			}
		}
	
	/**
	 * Same null rule as the info variant: errors still reach the module channel through the
	 * caller, but not here.
	 */
	private void logErrorValidationFeedback(final String msg, final Throwable t)
		{
		//We allow our validation feedback to be null. We can simply make sure we don't log anything
		//in the case where it is.
		if (fValidationFeedback != null)
			{
			fValidationFeedback.error(msg, t);
			}
		}

	private final IModuleFeedbackChannel getFeedback()
		{
		return fFeedback;
		}
	
	/**
	 * @see IExtensionLocator
	 */
	public IExtensionProxy[] IExtensionLocator_locateExtensionProxies()
		{
		// Only jars whose proxy constructs without throwing end up here; a failing jar is reported
		// and skipped, so the result can be shorter than the number of jars found, or empty.
		final List/*<IExtensionProxy>*/ extensionProxies = new ArrayList();
		
		//For each jar that we find, add an extension proxy for it.
		final File[] jars = fDirectory.listFiles(new ShallowJarExtensionLocator.JarFilenameFilter());
		if (jars == null)
			{
			return new IExtensionProxy[0];
			}
		
		// Order of processing, and so of the returned array, follows listFiles, which gives no
		// ordering guarantee.
		for (int x = 0; x < jars.length; ++x)
			{
			final ExtendedFile jar = new ExtendedFile(jars[x].getPath());
			//Create an extension out of this jar by using
			//a jar extension proxy.
			try 
				{
				// Constructing the proxy is what validates the jar; if it throws, nothing is added
				// for this jar.
				final JarExtensionProxy jarExtensionProxy = new JarExtensionProxy(jar, fLoadEclipsePlugins);
				extensionProxies.add(jarExtensionProxy);
				
				// This runs after the add, so if the canonical path or an attribute cannot be
				// read, the Throwable branch reports an error for a jar whose proxy is already in
				// the list.
				logInfoValidationFeedback("Artifact: " + jar.getCanonicalPath() + 
				" name: " + getAttribute(jarExtensionProxy, "com-wily-Name", "<Unknown Name>") + 
				" release: " + getAttribute(jarExtensionProxy, "com-wily-Release", "<Unknown Release>") +  
				" build: " + getAttribute(jarExtensionProxy, "com-wily-Build","<Unknown Build>"));
				}
			catch (final InvalidExtensionException ioe)
				{
				// A rejected jar is reported on both channels; the validation channel only when
				// one was supplied.
				getFeedback().error("Candidate jar file " + jar + " is not a legal extension: " + ioe);
				getFeedback().debug(ioe);
				logErrorValidationFeedback("Candidate jar file " + jar + " is not a legal extension: ", ioe);
				}
			catch (final Throwable t)
				{
				// Throwable, Errors included, is caught so that one bad jar never stops the scan
				// of the remaining jars.
				getFeedback().error("Unexpected exception while loading candidate jar file " + jar, t);
				logErrorValidationFeedback("Unexpected exception while loading candidate jar file " + jar, t);
				}
			}
		
		// The typed array is sized exactly, so the caller gets no trailing nulls.
		return (IExtensionProxy[])extensionProxies.toArray(new IExtensionProxy[extensionProxies.size()]);
		}
	
	/**
	 * gets an attribute from a jar extension proxy
	 * @param jepo proxy to read the attribute from
	 * @param name attribute name
	 * @param def value returned when the attribute is missing
	 * @return string value
	 */
	private final String getAttribute(final JarExtensionProxy jepo,final String name,final String def)
		{
		// A missing manifest attribute comes back as null and is replaced by the caller's default,
		// so the log line never shows "null".
		String result = jepo.getMainAttributeValue(name);
		return	((result == null ? def : result));
		}

	/**
	 * File filter that matches only jar files.
	 * We don't check the contents here. Thus, a file that ends 
	 * in ".jar" will pass through.
	 */
	private static class JarFilenameFilter implements FilenameFilter
		{
		public JarFilenameFilter()
			{
			super();
			}
		public boolean accept(final File directory, final String name)
			{ 
			// The match is case-sensitive and checks only the name: "A.JAR" is skipped, while a
			// directory or a non-jar file named "x.jar" is accepted and left to the proxy to
			// reject.
			return name.endsWith(".jar");
			}
		}	

	}
