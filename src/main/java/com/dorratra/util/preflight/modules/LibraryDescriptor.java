package com.dorratra.util.preflight.modules;

/**
 * A library, given by classes it holds, and the message to report when they cannot be loaded.
 */
public class LibraryDescriptor
{
	private final String[] fClassNames;
	private final String fErrorMessage;

	public LibraryDescriptor(String[] classNames, String errorMessage)
	{
		// The array is kept, not copied, so changing it afterwards changes what is checked.
		fClassNames = classNames;
		fErrorMessage = errorMessage;
	}

	/**
	 * The XML parser library (any JAXP DOM and SAX parser, such as the JDK's own).
	 */
	public static LibraryDescriptor getXercesDescriptor()
	{
		// The JDK ships these JAXP and DOM classes, so this check passes without a separate parser
		// jar.
		return new LibraryDescriptor(new String[] { "javax.xml.parsers.DocumentBuilderFactory",
		                                            "javax.xml.parsers.SAXParserFactory",
		                                            "org.w3c.dom.Document" },
		                             "The XML parser libraries could not be found.");
	}

	public String[] getClassNames()
	{
		return fClassNames;
	}

	public String getErrorMessage()
	{
		return fErrorMessage;
	}
}
