package com.dorratra.rave.agent.config;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import org.w3c.dom.Element;

/**
 *
 * Description:
 * 
 * This interface specifies the methods needed for config elements to understand
 * themselves and parse an XML element for a DS of that type.
 * 
 */
public interface IDataSourceConfig {

	/**
	 * The type name that links a configuration element to this implementation.
	 */
	String getDataSourceType();

	/**
	 * This method parses the configuration element and generates a configuration object to be used by the framework
	 * @param dsElement the configuration element to parse
	 * @param agent the parent agent
	 * @param feedback the parent agent feedback channel
	 * @param localizer the parent agent localizer
	 */
	IPolledDataSource parseConfig(Element dsElement, IAgent agent, IModuleFeedbackChannel feedback, 
			IStringLocalizer localizer) throws ConfigException;
	/**
	 * The schedule on which the framework runs this source's main polling task.
	 */
	Schedule getMainTaskSchedule(); 
	
	/**
	 * This property specifies if this DataSource supports casual deletions of Events (i.e. multiple data sources sharing a single rave.xml file)
	 * @return true if the Data Source supports casual deletions of events, false otherwise
	 */
	boolean supportsEventDeletion();
	
	/**
	 * This property specifies if this DataSource supports event batching (i.e. if multiple events should be processed during a single call to getData()
	 * @return true if the DataSource supports event batching, false otherwise
	 */
	boolean supportsEventBatching();
	
}
