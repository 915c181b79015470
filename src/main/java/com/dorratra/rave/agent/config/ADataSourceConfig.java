/*
 * Defaults both optional data-source capabilities to supported; subclasses override to opt out.
 */
package com.dorratra.rave.agent.config;

public abstract class ADataSourceConfig implements IDataSourceConfig {

	public boolean supportsEventDeletion() {
		return true;
	}

	public boolean supportsEventBatching() {
		return true;
	}
	
}
