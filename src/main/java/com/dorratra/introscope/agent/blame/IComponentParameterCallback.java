package com.dorratra.introscope.agent.blame;

import java.util.Map;

/**
 * An interface for getting component parameters lazily only if the component is added to a BlameStack.
 */
public interface IComponentParameterCallback {
   /**
    * Shared callback that adds nothing; callers can use it in place of null.
    */
   public static IComponentParameterCallback kNullCallback = new IComponentParameterCallback() {
        public void IComponentParameterCallback_addParameters(Map parameters) {
        }
    };
    public void IComponentParameterCallback_addParameters(Map parameters);
}
