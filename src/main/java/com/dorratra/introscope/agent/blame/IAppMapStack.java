/*
 * Extends IBlameStack with map-component removal that takes end and on-send callbacks, add and
 * remove calls that take no stack type, and a check on whether the last map component pushed for a
 * stack type is the given one.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;

import java.util.HashMap;

public interface IAppMapStack extends IBlameStack{

    void directAddMapComponent(String component, HashMap parameters);    
    void directRemoveMapComponent(String component, IComponentParameterCallback end_callback, IAppMapDecisionSupportBean.ICallBackOnSent on_send_callback);
    void directRemoveMapComponent(String component, IComponentParameterCallback end_callback);
    void removeMapComponent(IStackType type, String component, IComponentParameterCallback end_callback);
    boolean peekLastMapComponentWasMe(IStackType type,String component);

}
