/*
 * Wraps a newly seen class as an agent event, handing the base class the spec, the class's cache
 * entry and an addition event stamped with the detection time.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.rave.agent.ds.AAgentBasicEvent;
import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.ds.classmonitor.ClassContent;

class AgentClassAdditionEvent extends AAgentBasicEvent {
	AgentClassAdditionEvent(long detectionTime, ClassSpec cSpec, ClassContent classContent, ClassCacheEntry cacheEntry) {
		super(cSpec, cacheEntry, AContentChangeEvent.getAdditionChangeEvent( detectionTime,  classContent)) ;
	}

}
