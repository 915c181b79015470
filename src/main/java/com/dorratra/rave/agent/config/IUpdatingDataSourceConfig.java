package com.dorratra.rave.agent.config;

import org.w3c.dom.Element;

/**
 *
 * Description:
 * 
 * This interface specifies the methods needed for config elements that update the raw XML in the RAVE configuration file.
 * 
 * This information is needed so that their parser can know what the new XML element for the source should contain. This contract is mostly useful
 * for DS implementations that 'self generate' some file based on a querying configuration file.
 * 
 * 
 */
public interface IUpdatingDataSourceConfig extends IDataSourceConfig {

	/**
	 * Gets a Element representing the data expressed in the object. The interface that implements
	 * this does not own the DOM of the configuration in which will contain the returned element.
	 * @return the new Element, to be parsed at a later stage again. If the Element is universally
	 * equal to the one used to create the implementing object, the update wont happen.
	 */
	public Element getUpdatedXMLElement();
	
	/**
	 * @return true to BackUP the existing XML element, false to simply overwrite it
	 */
	public boolean shouldExistingElementBeBackedUp();
}
