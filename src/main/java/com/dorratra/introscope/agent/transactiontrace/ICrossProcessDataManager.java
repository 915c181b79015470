package com.dorratra.introscope.agent.transactiontrace;

/**
 * Allows for the regisitration and unregistration of different cross process
 * data sources.
 */

public interface ICrossProcessDataManager
{
		/**
		 * Registering the same helper again is expected to have no further effect.
		 */
		void register(IPlatformCrossProcessDataHelper helper);
		void unregister(IPlatformCrossProcessDataHelper helper);
}
