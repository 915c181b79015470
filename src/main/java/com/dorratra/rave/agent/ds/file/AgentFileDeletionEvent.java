/*
 * Agent event for a file that has disappeared, built from only the file spec and a content
 * deletion event.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.AAgentBasicDeletionEvent;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;

public class AgentFileDeletionEvent extends AAgentBasicDeletionEvent {

	
	AgentFileDeletionEvent(long eventTime, AFileSpec fileS,
			IDataSourceInstance dsInstance, Class resourceType) {
		// Full name and owner are read from the spec, because no FileContent exists for a deleted
		// file.
		super(fileS, AContentChangeEvent.getDeletionChangeEvent(eventTime, dsInstance, 
				fileS.getFullName(), fileS.getFileOwner(), resourceType));
		
	}


}
