/*
 * Wraps a changed class as an agent event, giving the base class the spec, its cache entry and a
 * modification event stamped with detection time.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.rave.agent.ds.AAgentBasicEvent;
import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.ds.classmonitor.ClassContent;

class AgentClassModificationEvent extends AAgentBasicEvent {
	AgentClassModificationEvent(long detectionTime, ClassSpec cSpec, ClassContent classContent, ClassCacheEntry cacheEntry) {
		super(cSpec, cacheEntry, AContentChangeEvent.getModificationChangeEvent(detectionTime, classContent) ) ;
	}

}
