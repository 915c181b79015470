/*
 * Builds the agent event for a class that has gone away, naming it by its spec's full name rather
 * than by any class content.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.rave.agent.ds.AAgentBasicDeletionEvent;
import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.ds.classmonitor.ClassContent;

public class AgentClassDeletionEvent extends AAgentBasicDeletionEvent {

	AgentClassDeletionEvent(long detectionTime, ClassSpec cSpec, IDataSourceInstance dsInstance) {
		// The full name uses instance id 0 and includes the loader chain, so the same class under
		// another loader is a separate key.
		super(cSpec, AContentChangeEvent.getDeletionChangeEvent(detectionTime, dsInstance, cSpec.getFullName(), null, ClassContent.class) );
	}

}
