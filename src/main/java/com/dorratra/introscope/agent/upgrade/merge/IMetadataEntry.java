package com.dorratra.introscope.agent.upgrade.merge;

/**
 * Represents one entry of a config file so rules can match it by its key.
 */
public interface IMetadataEntry {
	/**
	 * 
	 * @return String that represents the entry uniquely
	 */
	String getKey();

}
