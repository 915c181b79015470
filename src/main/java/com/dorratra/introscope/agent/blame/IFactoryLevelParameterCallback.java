package com.dorratra.introscope.agent.blame;

import java.util.Map;

/**
 * An interface for getting factory level parameters lazily only if the appmap needs to be created.
 *
 */
public interface IFactoryLevelParameterCallback {
	/**
	 * Shared callback that adds nothing; callers can use it in place of null.
	 */
	static IFactoryLevelParameterCallback kNullCalback = new IFactoryLevelParameterCallback(){
		public void IFactoryLevelParameterCallback_addParameters(Map parameters) {
		}		
	};
    public void IFactoryLevelParameterCallback_addParameters(Map parameters);
}
