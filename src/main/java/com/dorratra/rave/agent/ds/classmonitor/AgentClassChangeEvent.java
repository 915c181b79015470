/*
 * Static factories for the three class-content agent events, so callers outside this package can
 * get addition, modification or deletion events although the event constructors are
 * package-private.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.rave.agent.ds.IAgentContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.ds.classmonitor.ClassContent;

/**
 * This class is the central point of construction for {@link IAgentContentChangeEvent}-types on instances
 * of {@link ClassContent}
 */
public class AgentClassChangeEvent {
	/**
	 * Addition and modification both carry the class content and its cache entry; only the wrapped
	 * spec-level event type differs.
	 */
	static public IAgentContentChangeEvent getAdditionChangeEvent(long detectionTime, ClassSpec cSpec, ClassContent classContent, ClassCacheEntry cacheEntry) {
		return new AgentClassAdditionEvent(detectionTime, cSpec, classContent, cacheEntry) ;
	}
	
	static public IAgentContentChangeEvent getModificationChangeEvent(long detectionTime, ClassSpec cSpec, ClassContent classContent, ClassCacheEntry cacheEntry) {
		return new AgentClassModificationEvent(detectionTime, cSpec, classContent, cacheEntry) ;
	}
	
	/**
	 * Deletion takes the data source instance in place of content and cache entry, because the
	 * removed class has no content left to send.
	 */
	static public IAgentContentChangeEvent getDeletionChangeEvent(long detectionTime, ClassSpec cSpec, IDataSourceInstance dsInstance) {
		return new AgentClassDeletionEvent(detectionTime, cSpec, dsInstance) ;
	}	
}
