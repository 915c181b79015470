package com.dorratra.introscope.agent.upgrade.merge;

import java.io.IOException;
import java.io.Writer;

/**
 * The interface defined as a contract for the Merge Utility interacting with the
 * different config file merge utility class.
 */
public interface IMergeable <T extends IMergeable<?>> {	
	/**
	 * Merge this object, initialized with the current customer config, with the
	 * supplied upgrade config 
	 * @param upgradeProfile
	 * @return merged config
	 */
	T merge(T upgradeProfile);
	
	
	/**
	 * Merge this object, initialized with the current customer config, with the
	 * supplied upgrade config. When a conflict is found and the rulesEngine contains
	 * a rule that declares the current entry to be preferred, the method wil
	 * use that entry in the merged config.
	 * @param upgradeProfile
	 * @param rulesEngine
	 * @return merged config
	 */
	T merge(T upgradeProfile, IRulesEngine rulesEngine);
	
	/**
	 * @param writer
	 * @throws IOException
	 */
	void write(Writer writer) throws IOException;
	
}
