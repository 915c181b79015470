package com.dorratra.rave.agent.config.parser;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.rave.agent.IAgentConfiguration;
import com.dorratra.rave.agent.IListenerContainer;
import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.rave.agent.config.IDataSourceConfig;
import com.dorratra.rave.agent.config.IUpdatingDataSourceConfig;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.util.PropertyNotFoundException;
import com.dorratra.util.PropertySubstitutionStringParser;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.jaxp.DocumentBuilderFactoryImpl;
import org.apache.crimson.tree.CommentNode;
import org.apache.crimson.tree.TextNode;
import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class parses the Intrscope change detection config file.
 *
 */
public class ConfigFileParser
{
	public static final String CURRENT_VERSION = "8.0";
	public static final String VERSION_71 = "7.1";

	//the root element of every config file
	private static final String CHANGE_DETECTOR = "change-detector";
	private static final String CLASS = "class";
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "displayName";

	//the context element
	private static final String DATA_SOURCE_INST = "datasource-instance";

	//the data source type element
	private static final String DATA_SOURCE_TYPE = "datasource-type";

	private static final String BATCH_SIZE ="batch-size";
	
	private static final String assumeWindowsProperty = "introscope.changeDetector.config.assumeWindows";
	
	protected HashMap fElementTypeToParserMap;

	private final IAgent fAgent;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private IListenerContainer fListenerContainer;
	private Set fContexts;
	private HashMap fUpdatedDataSourceConfigElements;
	private HashMap fOverridingDataSourceConfigElements;
	private Document fCachedDocument;
	private IAgentConfiguration fConfig;

	/**
	 * Creates a new ConfigFileParser.
	 *
	 * @param listenerContainer the listener container
	 * @param config the agent configuration
	 * @param agent the agent
	 * @param feedback the feedback channel
	 * @param localizer the string localizer
	 */
	public ConfigFileParser(IListenerContainer listenerContainer, IAgentConfiguration config, IAgent agent,
							IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		this(listenerContainer, config, new HashSet(), agent, feedback, localizer);
	}

	/**
	 * Creates a new ConfigFileParser.
	 *
	 * @param listenerContainer the listener container
	 * @param config the agent configuration
	 * @param existingContexts the context names already in use
	 * @param agent the agent
	 * @param feedback the feedback channel
	 * @param localizer the string localizer
	 */
	public ConfigFileParser(IListenerContainer listenerContainer, IAgentConfiguration config, HashSet existingContexts, IAgent agent,
							IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		fListenerContainer = listenerContainer;
		fAgent = agent;
		fFeedback = feedback;
		fLocalizer = localizer;
		fElementTypeToParserMap = new HashMap();
		fContexts = existingContexts;
		fUpdatedDataSourceConfigElements = new HashMap();
		fOverridingDataSourceConfigElements = new HashMap();
		fConfig=config;
	}

	public void resetParser(HashSet contexts) {
		fElementTypeToParserMap.clear();
		fContexts = contexts;
		fUpdatedDataSourceConfigElements.clear();
		fOverridingDataSourceConfigElements.clear();
		fCachedDocument = null;
	}

	/**
	 * Parse the config file, which must be a file as specified by the wily change detector config.dtd.
	 *
	 * @param input input stream to be read
	 */
	public void parse(InputStream input) {
		ClassLoader tmpClassLoader = Thread.currentThread().getContextClassLoader();
		// The context loader is pointed at this class's loader for the duration of the parse so
		// the XML factory and anything it looks up resolve against the agent's classes; the
		// finally block always restores the caller's loader, even on an early return.
		Thread.currentThread().setContextClassLoader(ConfigFileParser.class.getClassLoader());

		try {
			InputSource source = new InputSource(input);
			DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();

			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
			}
			catch (ParserConfigurationException e) {
				fFeedback.error("Fatal error, config file will not be parsed!", e);
				return;
			}
			Document document;
			try {
				document = builder.parse(source);
			}
			catch (SAXException e) {
				fFeedback.error("Fatal error, config file will not be parsed!", e);
				return;
			}
			catch (IOException e) {
				fFeedback.error("Fatal error, config file will not be parsed!", e);
				return;
			}

			// The document is cached only after a full parse pass, so a parse that fails at the
			// builder stage leaves any previously cached document in place and no rewrite can use
			// a half-read tree.
			parseDocument(document);
			fCachedDocument = document;
		}
		finally {
			Thread.currentThread().setContextClassLoader(tmpClassLoader);
		}
	}


	/**
	 * Rebuilds the whole file from the cached document, wrapped in a fresh root element, then
	 * clears the replacement maps that were consumed. It needs a successful prior parse, because
	 * fCachedDocument is otherwise null.
	 */
	private void updateDocument(OutputStream out, boolean isOverridingExistingDocument) throws IOException {
		StringBuffer outBuffer = new StringBuffer();

		String lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null) {
			lineSeparator = "\n";
		}

		outBuffer.append("<change-detector>");
		updateDocument(fCachedDocument, isOverridingExistingDocument, outBuffer);
		outBuffer.append("</change-detector>");

		// Output is built with bare \n separators. On a \r\n platform each \n is expanded and one
		// trailing separator is always appended. For example, "a\nb" becomes "a\r\nb\r\n".
		if (lineSeparator.equals("\r\n")) {
			//we're on Windows, which calls for the \r\n line seperator, so replace each \n
			//to be consistant with the rest of the config files.
			String output = outBuffer.toString();
			outBuffer = new StringBuffer();
			int index = 0;
			while (index != -1) {
				int tempIndex = output.indexOf('\n', index);
				if (tempIndex == -1) {
					//no more line seperators, so stop
					outBuffer.append(output.substring(index));
					outBuffer.append(lineSeparator);
					index = -1;
				}
				else {
					outBuffer.append(output.substring(index, tempIndex));
					outBuffer.append(lineSeparator);
					index = tempIndex + 1;
				}
			}
		}

		// Bytes use the platform default charset, not any encoding declared in the source file.
		out.write(outBuffer.toString().getBytes());

		// An override write clears only the overriding map. Entries that only need updating
		// survive for a later updateDocument call. A plain update clears both maps, because every
		// overriding entry is also an updating entry.
		if (!isOverridingExistingDocument) {
			fUpdatedDataSourceConfigElements.clear();
		}

		fOverridingDataSourceConfigElements.clear();
	}

	public void overrideDocument(OutputStream out) throws IOException {
		updateDocument(out, true);
	}

	public void updateDocument(OutputStream out) throws IOException {
		updateDocument(out, false);
	}


	/**
	 * Copies the children of the root element in their original order. Only datasource-instance
	 * elements can be swapped for a replacement. Comments and text keep their original form, so
	 * hand-written formatting in the file is preserved.
	 */
	private void updateDocument(Document document, boolean isOverridingExistingDocument, StringBuffer out) throws IOException {

		Node child = document.getDocumentElement();

		String childName = child.getNodeName();
		if (!CHANGE_DETECTOR.equals(childName)) {
			fFeedback.error("Fatal error, mal-formed rave configuration file!");
			return;
		}

		// The root element itself is not written here; the caller supplies the opening and closing
		// tags.
		child = child.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {

				if (DATA_SOURCE_INST.equals(child.getNodeName())) {
					updateAndWriteElementIfNeeded((Element)child, isOverridingExistingDocument, out);
				} else {
					out.append(child.toString());
				}
			}
			else if ((child instanceof CommentNode) || (child instanceof TextNode)) {
				//comments and text nodes are written through their own XML writer
				StringWriter stringWriter = new StringWriter();
				XmlWriteContext writeContext = new XmlWriteContext(stringWriter);
				if (child instanceof CommentNode) {
					((CommentNode) child).writeXml(writeContext);
				} else {
					((TextNode) child).writeXml(writeContext);
				}
				out.append(stringWriter.getBuffer());
			}
			else {
				out.append(child.toString());
			}
			child = child.getNextSibling();
		}
	}


	//writes the element to the output, using the updated element instead if one was recorded for this context
	private void updateAndWriteElementIfNeeded(Element element, boolean isOverridingExistingDocument, StringBuffer out) {
		// Used only in the error message when the name attribute is missing or cannot be
		// substituted. In that case the element is dropped from the output entirely.
		String contextName = "<undef>";
		try {
			contextName = ElementParserHelper.getRequiredAttribute(element, NAME);
			// In override mode only elements whose config asked for no backup are replaced. All
			// other instances are written unchanged.
			HashMap mapToUse = (isOverridingExistingDocument) ? fOverridingDataSourceConfigElements : fUpdatedDataSourceConfigElements;

			if (mapToUse.containsKey(contextName)) {
				Element updatedElement = (Element)mapToUse.get(contextName);

				out.append(updatedElement.toString());
				
			} else {
				out.append(element.toString());
			}
		}
		catch (ConfigException e) {
			fFeedback.error("Could not parse context " + contextName + "; Context will be ignored!", e);
		}
	}


	public boolean configNeedsUpdating() {
		return !fUpdatedDataSourceConfigElements.isEmpty();
	}


	public boolean configNeedsOverriding() {
		return !fOverridingDataSourceConfigElements.isEmpty();
	}


	/**
	 * Every overriding entry is also in the updated map, so differing sizes mean at least one
	 * element needs a plain update with a backup kept.
	 */
	public boolean configHasElementsThatNeedOnlyUpdating() {
		if (fUpdatedDataSourceConfigElements.isEmpty()) {
			return false;
		}
		else {
			return fUpdatedDataSourceConfigElements.size() != fOverridingDataSourceConfigElements.size();
		}
	}


	/**
	 * Two passes are needed because an instance may appear before the datasource-type it refers
	 * to. All types are registered first, so the order of elements in the file does not matter.
	 */
	private void parseDocument(Document document) {
		Node firstChild = document.getDocumentElement();

		String childName = firstChild.getNodeName();
		if (!CHANGE_DETECTOR.equals(childName)) {
			fFeedback.error("Fatal error, mal-formed rave configuration file!");
			return;
		}

		//first go through the document and register the data source types
		Node child = firstChild.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {

				if (DATA_SOURCE_TYPE.equals(child.getNodeName())) {
					addDataSource((Element)child);
				}
			}
			child = child.getNextSibling();
		}

		//now go through and parse the data source instances
		child = firstChild.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {

				if (DATA_SOURCE_INST.equals(child.getNodeName())) {
					parseElement((Element)child);
				}
				else if (!DATA_SOURCE_TYPE.equals(child.getNodeName())) {
					fFeedback.error("Unknown element " + child.getNodeName() + " will be skipped!");
				}
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Maps the type name to its config class. A later type with the same name replaces the earlier
	 * entry. On any failure the type stays unregistered, and instances of it are rejected later as
	 * having an unknown type.
	 */
	private void addDataSource(Element element) {
		String name = null;
		String className = null;
		String jarFileLocation = null;

		try {
			name = ElementParserHelper.getRequiredAttribute(element, NAME);
			className = ElementParserHelper.getRequiredAttribute(element, CLASS);
			jarFileLocation = ElementParserHelper.getOptionalAttribute(element, "jarFile");
		}
		catch (ConfigException e) {
			fFeedback.error("Could not register data source!", e);
			return;
		}

		Class dataSourceClass = null;
		try {

			// Without a jarFile attribute the class must be visible to this class's own loader.
			if(jarFileLocation==null)
			{
				dataSourceClass = Class.forName(className);
				fElementTypeToParserMap.put(name, dataSourceClass);
			}
			else
			{
				try
				{
					// Each jarFile entry is property-substituted and turned into a file URL. Each
					// registered type gets its own URLClassLoader, with this class's loader as its
					// parent.
					String[] urlStrings = getDriverURLStrings(jarFileLocation);
					URL[] jarURLs = getURLFromStrings(urlStrings);
					//use this class's class loader for the URLClassLoader parent.
					URLClassLoader cl = new URLClassLoader(jarURLs, ConfigFileParser.class.getClassLoader());
					dataSourceClass = cl.loadClass(className);
					fElementTypeToParserMap.put(name, dataSourceClass);
				}
				catch (PropertyNotFoundException pnfe)
				{
                    fFeedback.error("Property in jarFile attribute for data source " + name
                                    + " could not be resolved.  Data source not registered!");
                    fFeedback.verbose(pnfe);
				}
				catch (MalformedURLException mue)
				{
                    fFeedback.error("Malformed URL Exception caught while creating URLs based on jarFile attribute for data source " + name
                                    + ".  Data source not registered!");
                    fFeedback.verbose(mue);
				}
				catch (SecurityException se)
				{
                    fFeedback.error("Class " + className + " for data source " + name + " could not be loaded due to security permissions. Data souce not registered!");
                    fFeedback.verbose(se);
				}
			}

		}
		catch (ClassNotFoundException e) {
            fFeedback.error("Class " + className + " for data source " + name + " not found. Data souce not registered!");
		}

	}


	/**
	 * A context is recorded in fContexts only once it has been fully set up. Because of this, a
	 * rejected duplicate name does not block the first context that used it.
	 */
	private void parseElement(Element element) {
		String contextName = "<undef>";
		try {
			contextName = ElementParserHelper.getRequiredAttribute(element, NAME);

			// Names are unique across this parse and across any existing contexts passed in
			// through the constructor or resetParser.
			if (fContexts.contains(contextName)) {
				throw new ConfigException("A context with this name (" + contextName + ") already exists!");
			}
			if(!isValidDataSourceName(contextName))
			{
				throw new ConfigException("Invalid context name.  Context name cannot include the following characters: \\, /, #, ?, \", <, >, |.  Use the displayName attribute if you wish to have a datasource that is identified by a string with one of these elments");
			}

			String contextDisplayName = ElementParserHelper.getOptionalAttribute(element, DISPLAY_NAME);
			if(contextDisplayName==null)
			{
				contextDisplayName = contextName;
			}
			String contextType = ElementParserHelper.getRequiredAttribute(element, "type");
			// The default batch size comes from the agent property, falling back to 10. A
			// batch-size attribute on the element takes precedence over both.
			int eventBatchSize = ElementParserHelper.getOptionalIntegerAttribute(element, BATCH_SIZE, fConfig.getProperty("introscope.changeDetector.eventBatchSize", IAgentConfiguration.EVENT_BATCH_SIZE_DEF));

			Class elementConfigClass = (Class)fElementTypeToParserMap.get(contextType);
			if (elementConfigClass == null) {
				throw new ConfigException("Datasource type \"" + contextType + "\" for datasource instance \"" + contextName + "\" is unknown.  Please verify that the correct type is being used and is defined.");
			}

			IDataSourceConfig config;
			try {
				// The configured class needs an accessible no-argument constructor and must
				// implement IDataSourceConfig. A failed cast throws ClassCastException, which the
				// ConfigException handler below does not catch.
				config = (IDataSourceConfig)elementConfigClass.newInstance();
			}
			catch (InstantiationException e) {
				throw new ConfigException("Could not create parser: " + elementConfigClass.getName() + "\n" + e);
			}
			catch (IllegalAccessException e) {
				throw new ConfigException("Could not create parser: " + elementConfigClass.getName() + "\n" + e);
			}

			initConfig(config, contextName, contextDisplayName, element, eventBatchSize);

			//check if the config file needs updating for this element
			if (config instanceof IUpdatingDataSourceConfig) {
				// Replacement elements are recorded under the context name so that
				// updateAndWriteElementIfNeeded can swap them in during a later rewrite.
				Element updatedElement = ((IUpdatingDataSourceConfig)config).getUpdatedXMLElement();
				if (updatedElement != null) {
					fUpdatedDataSourceConfigElements.put(contextName, updatedElement);

					//also check it this new node should backup the old one.
					if (!((IUpdatingDataSourceConfig)config).shouldExistingElementBeBackedUp()) {
						fOverridingDataSourceConfigElements.put(contextName, updatedElement);
					}
				}
			}

			fContexts.add(contextName);
		}
		catch (ConfigException e) {
			fFeedback.error("Could not parse context " + contextName + "; Context will be ignored!", e);
		}
	}

	/**
	 * Parses the data source configuration and registers its main collection task with a listener.
	 *
	 * @param config the data source configuration
	 * @param contextName the context name
	 * @param contextDisplayName the context display name
	 * @param dataSourceRoot the datasource-instance element
	 * @param eventBatchSize the event batch size, used only if the data source supports batching
	 * @throws ConfigException
	 */
	protected void initConfig(IDataSourceConfig config, String contextName, String contextDisplayName, Element dataSourceRoot, int eventBatchSize) throws ConfigException {
		IPolledDataSource dataSourceMainCollection;

		// Any exception from the data source's own parsing is caught here, so one faulty data
		// source cannot stop the others from loading. The error is logged and no task is
		// scheduled.
		try {
			dataSourceMainCollection = config.parseConfig(dataSourceRoot, fAgent, fFeedback, fLocalizer);
		}
		catch (Exception ex) {
			fFeedback.error("Error while parsing configuration element for " + contextName + "/" + config.getDataSourceType() + ". Data source WILL NOT be run!", ex);
			return;
		}

		try {
			// A data source that does not support batching always gets a batch size of 1, whatever
			// was configured.
			eventBatchSize =  config.supportsEventBatching() ? eventBatchSize : 1;
			IDataSourceListener listener = fListenerContainer.getListener(contextName, contextDisplayName, config.getDataSourceType(), config.supportsEventDeletion(), eventBatchSize);
			// The task label takes the form "type:context". For example, type "file" and context
			// "app" give "file:app".
			listener.addCollectionTask(dataSourceMainCollection, config.getMainTaskSchedule(), config.getDataSourceType() + ":" + contextName);

		}
		catch (StopCollectionException ex) {
			fFeedback.error("Collection " + contextName + "/" + config.getDataSourceType() + " failed to start and will not run!");
		}

	}

	/**
	 * A datasource name cannot contain any of the following elements:
	 * \, /, :, ?, ", <, >, @, |
	 * @param dsName the name being verified
	 * @return true if the name complies with the naming convention, false otherwise
	 */
	public static boolean isValidDataSourceName(String dsName)
	{
		char[] chars = dsName.toCharArray();
		for(int x=0; x<chars.length; x++)
		{
			// The cases are character codes, so the rejected set is exactly the characters listed
			// beside them.
			switch (chars[x])
			{
				case 92: return false; //'\\'
				case 47: return false; //'/'
				case 58: return false; //':'
				case 63: return false; //'?'
				case 34: return false; //'"' //quote char
				case 60: return false; //'<'
				case 62: return false; //'>'
				case 64: return false; //'@'
				case 124: return false; //'|'

			}
		}

		return true;
	}

	/**
	 * Create string representations of driver URLs for a Driver library.
	 *
	 * @param classpath the class path, which may be substituted
	 * @return the list of class-loadable property strings.
	 * @exception PropertyNotFoundException thrown if properties cannot be substituted
	 */
	public static String[] getDriverURLStrings(String classpath)
			throws PropertyNotFoundException
	{
		// When the string contains ${path.separator}, it is substituted first and then split on
		// the system separator. This is because the separator only becomes known after
		// substitution.
		boolean substituteBefore = false;

		// Check to see if we need to substitute first because the driver library contains the path.separator
		if (classpath.indexOf("${path.separator}") != -1) {
			substituteBefore = true;
		}

		// if we do, then do it now
		if (substituteBefore) {
			PropertySubstitutionStringParser substitutionParser = new PropertySubstitutionStringParser(classpath, ElementParserHelper.getAgentProps());
			classpath = substitutionParser.getPropertySubstitutedString();
		}

		String classpathSeparator = null;

		// after substitution, trust the system path separator
		if (substituteBefore) {
			classpathSeparator = System.getProperty("path.separator");
		}
		else {
			// default to non-Windows
			boolean assumeWindows = false;
			boolean checkForWindowsCharacters = true;
			//check first as a System prop then as an Agent prop
			String assumeWindowsPropertyVal = System.getProperty(ConfigFileParser.assumeWindowsProperty);
			if(assumeWindowsPropertyVal == null)
			{
				IndexedProperties agentProps = ElementParserHelper.getAgentProps();
				if(agentProps != null)
				{
					assumeWindowsPropertyVal = agentProps.getProperty(ConfigFileParser.assumeWindowsProperty);
				}
			}
			if(assumeWindowsPropertyVal !=null)
			{
				if(assumeWindowsPropertyVal.equalsIgnoreCase("true"))
				{
					assumeWindows = true;
					checkForWindowsCharacters = false;
				}
				else if(assumeWindowsPropertyVal.equalsIgnoreCase("false"))
				{
					assumeWindows = false;
					checkForWindowsCharacters = false;
				}
			}

			// but check to see if we have a semicolon or a windows backslash
			if (checkForWindowsCharacters && ((classpath.indexOf(';') != -1) || (classpath.indexOf('\\') != -1))) {
				assumeWindows = true;
			}

			// now we know which one
			classpathSeparator = assumeWindows ? ";" : ":";
		}

		// Empty entries are dropped by StringTokenizer. For example, "a.jar;;b.jar" yields two
		// tokens. Each token is substituted again, so properties that were not substituted earlier
		// still get resolved.
		StringTokenizer tokenizer = new StringTokenizer(classpath, classpathSeparator);
		ArrayList tokens = new ArrayList();
		String token;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			token = new PropertySubstitutionStringParser(token, ElementParserHelper.getAgentProps()).getPropertySubstitutedString();
			tokens.add(token);
		}

		return (String[])tokens.toArray(new String[tokens.size()]);
	}


	/**
	 * Given an array of strings, representing either a jar file
	 * c:/foo/bar.jar or a directory of compiled classes c:/foo/bar, create a url instance for each.
	 *
	 * @param urlStrings the urls to convert
	 * @return an array of jar file URLs
	 * @exception MalformedURLException thrown if a file URL cannot be created from a string
	 */
	public static URL[] getURLFromStrings(String[] urlStrings) throws MalformedURLException  {

		URL[] jarURLs = new URL[urlStrings.length];
		for (int x=0; x < jarURLs.length; x++) {
			// Paths are prefixed with "file:" and not encoded. A directory of classes needs a
			// trailing '/' for URLClassLoader to treat it as a directory rather than a jar.
			jarURLs[x] = new URL("file:" + urlStrings[x]);
		}
		return jarURLs;
	}
}
