/*
 * Turns the class monitor's XML config element into a RuntimeClassMonitor and a polling schedule.
 * parseConfig checks a static flag, so only one monitor is built across all instances. doParse
 * then checks the version attribute and walks the child elements: exclude elements with nested
 * include patterns, and property elements that set the upload size limit, the polling period and
 * the classes per iteration. Invalid property values keep the defaults and log a warning, while
 * unknown nodes or property names abort with ConfigException. A missing or older version yields an
 * upgraded copy of the element, available from getUpdatedXMLElement.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.rave.agent.config.IUpdatingDataSourceConfig;
import com.dorratra.rave.agent.config.parser.ElementParserHelper;
import com.dorratra.rave.agent.config.parser.PropertyParser;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.util.ExcludePattern;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RuntimeClassMonitorConfig implements IUpdatingDataSourceConfig 
{
	private static final String	UNIT							= "unit";
	private static final String	PROP_MAX_CLASS_SIZE_TO_UPLOAD	= "maxClassSizeToUpload";
	private static final String	PROP_POLLING_PERIOD				= "delayBetweenIterations";
	private static final String PROP_CLASSES_PER_PERIOD			= "classesPerIteration";

	private RuntimeClassMonitor							fDataSource;
	/**
	 * Filled by parseChild in document order and copied to an array for the monitor; doParse does
	 * not clear it.
	 */
	protected List 										fExcludePatterns	= new LinkedList();
	private ClassMonitorDataSourceProps					configProps;
	/**
	 * Default period, kept unless a positive polling property is parsed; getMainTaskSchedule
	 * passes it to Schedule.
	 */
	private int											pollingPeriodInSec 	= 2;
	/**
	 * Static, so it is shared by every config instance and stays true once a monitor is built.
	 */
	protected static boolean							dataSourceCreated = false;
	protected Element updatedXMLElement;

	public RuntimeClassMonitorConfig()
	{
	}

	public IPolledDataSource parseConfig(
		final Element 			dataSourceRoot, 
		final IAgent 			agent, 
		final IModuleFeedbackChannel 	feedback,
		final IStringLocalizer 	localizer)
		throws ConfigException
	{
		// The flag is set only once the monitor is created, so a config error does not block a
		// corrected config.
		if ( dataSourceCreated )
		{
			throw new ConfigException("Multiple data source instances of class monitor are not currently supported!");
		}
		
		// Fresh props for each parse, so defaults come from ClassMonitorDataSourceProps and only
		// valid properties override them.
		configProps = new ClassMonitorDataSourceProps();
		
		doParse(dataSourceRoot, feedback);

		try
		{
			// An empty exclude list becomes an empty array, which the monitor folds to null.
			fDataSource = new RuntimeClassMonitor( 
				agent, 
				(ExcludePattern[]) fExcludePatterns.toArray(new ExcludePattern[fExcludePatterns.size()]),
				configProps );
		} catch (ClassFileTransformerShouldNotRunException e)
		{
			// Callers see only ConfigException, and the flag stays false, so a later parse may try
			// again.
			throw new ConfigException(
				"Failed to create class monitor: " + e.getMessage());
		}

		dataSourceCreated = true;
		return fDataSource;
	}
	
	/**
	 * Reports whether a monitor was ever created, not whether it is still running.
	 */
	public static boolean classMonitoringEnabled() 
	{
		return dataSourceCreated;
	}      
	
	public Schedule getMainTaskSchedule()
	{
		return Schedule.getRepetetiveSchedule(pollingPeriodInSec);
	}

	protected void doParse(final Element dataSourceRoot, final IModuleFeedbackChannel feedback) throws ConfigException
	{
		// Reset first so a parse of an 8.0 element reports no update left over from an earlier
		// parse.
		updatedXMLElement = null;
		// No version or 7.1 gives a deep clone stamped 8.0 for getUpdatedXMLElement, 8.0 leaves it
		// null, and any other value fails. Parsing below still reads the original element, not the
		// clone.
		String version = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "version");
		if(version == null)
		{
			final Element currentElement = (Element)dataSourceRoot.cloneNode(true);
			currentElement.setAttribute("version", "8.0");
			updatedXMLElement = currentElement;
		}
		else
		{
			if(version.equals("7.1"))
			{
				final Element currentElement = (Element)dataSourceRoot.cloneNode(true);
				currentElement.setAttribute("version", "8.0");
				updatedXMLElement = currentElement;
			}
			else if(!version.equals("8.0"))
			{
				throw new ConfigException(
					"Unknown Class Monitor DataSource Config Version: " + version);
			}
		}
		// Only element children are parsed; text and comment nodes between them are skipped
		// without a message.
		Node child = dataSourceRoot.getFirstChild();
		while(child != null)
		{
			if(child instanceof Element)
			{
				Element element = (Element)child;
				parseChild(feedback, element);
			}
			child = child.getNextSibling();
		}
	}

	private void parseChild(final IModuleFeedbackChannel feedback, Element child) throws ConfigException
	{
		final String name = child.getNodeName();
		if(name.equals("exclude"))
		{
			final String exclude = ElementParserHelper.getRequiredAttribute(child, "pattern", false);
			final ExcludePattern excludePattern = new ExcludePattern(exclude);
			fExcludePatterns.add(excludePattern);
			// Nested include elements add patterns to this exclude pattern; any other nested
			// element is an error, and non-element nodes are only logged at debug level.
			Node includeChild = child.getFirstChild();
			while(includeChild != null) 
			{
				if (includeChild instanceof Element)
				{
					if(includeChild.getNodeName().equals("include"))
					{
						Element includeElement = (Element)includeChild;
						String include = ElementParserHelper.getRequiredAttribute(
							includeElement, 
							"pattern");
						excludePattern.addIncludePattern(include);
					}
					else
					{
						throw new ConfigException(
							"Unexpected or invalid node: "
								+ includeChild.getNodeName());
					}
				}
				else
				{
					feedback.debug(
						"Ignoring non element node "
							+ includeChild.getNodeName()
							+ " / "
							+ includeChild.getNodeType()
							+ " / \""
							+ includeChild.getNodeValue()
							+ "\"");
				}
				
				includeChild = includeChild.getNextSibling();
			}
		} else if (name.equals("property")) {
			final PropertyParser propParser = new PropertyParser(child);
			final String propName = propParser.getName();
			// max class size to upload
			if (PROP_MAX_CLASS_SIZE_TO_UPLOAD.equals(propName))
			{
				// The value is multiplied by the data size factor that PropertyParser derives from
				// the unit attribute, e.g. 2 with a factor of 1024 gives 2048; zero or less keeps
				// the default.
				final long maxFileSizeToUpload = propParser.getIntValue()
					* propParser.getDataSizeUnitMultilplier(UNIT, 1);
				if ( maxFileSizeToUpload > 0 )
				{
					configProps.maxFileSizeToUpload = maxFileSizeToUpload;
				}
				else
				{
					feedback.warn(
						"Invalid value has been set for " + PROP_MAX_CLASS_SIZE_TO_UPLOAD + ". "
						+ "Using the default value of " + configProps.maxFileSizeToUpload);
				}
			// polling period
			} else if (PROP_POLLING_PERIOD.equals(propName)) {
				// The value is multiplied by the time factor from the unit attribute, e.g. 3 with
				// a factor of 60 gives 180; zero or less keeps the current period.
				final int pollingPeriod = propParser.getIntValue()
				* propParser.getTimeUnitMultiplier(UNIT, 1);
				if ( pollingPeriod > 0 )
				{
					pollingPeriodInSec = pollingPeriod;
				}
				else
				{
					feedback.warn(
						"Invalid value has been set for " + PROP_POLLING_PERIOD + ". "
						+ "Using the default value of " + pollingPeriodInSec);
				}
			// classes per run
			} else if (PROP_CLASSES_PER_PERIOD.equals(propName)) {
				// Read without a unit; zero or less keeps the default and warns.
				final long maxClassesPerRun = propParser.getIntValue();
				if ( maxClassesPerRun > 0 )
				{
					configProps.maxClassesPerRun = maxClassesPerRun;
				}
				else
				{
					feedback.warn(
						"Invalid value has been set for " + PROP_CLASSES_PER_PERIOD + ". "
						+ "Using the default value of " + configProps.maxClassesPerRun);
				}
			} else {
				// An unknown property name aborts the whole parse rather than being skipped.
				throw new ConfigException("Invalid property " + propParser);  //$NON-NLS-1$
			}
		}
		else
		{
			throw new ConfigException(
				"Unexpected or invalid node: " + name);
		}
	}

	public String getDataSourceType()
	{
		return "RuntimeClassMonitor";
	}

	public boolean supportsEventDeletion()
	{
		return false;
	}

	public Element getUpdatedXMLElement()
	{
		return updatedXMLElement;
	}

	public boolean shouldExistingElementBeBackedUp()
	{
		return true;
	}

	public boolean supportsEventBatching()
	{
		return false;
	}

}
