/*
 * Agent event for a newly detected file, pairing its spec with a fresh cache entry and an addition
 * event built from the same FileContent.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.AAgentBasicEvent;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.ds.filemonitor.FileContent;

class AgentFileAdditionEvent extends AAgentBasicEvent {

	AgentFileAdditionEvent(long detectionTime, AFileSpec fileS, FileContent fileContent) {
		// Size, timestamp and digest are copied from fileContent, so the cache entry matches what
		// the addition event reports.
		super(fileS, new FileCacheEntry(fileS, fileContent.getSize(), 
				fileContent.getLastModifiedTimestamp(), 
				fileContent.getDigest()), AContentChangeEvent.getAdditionChangeEvent(detectionTime, fileContent));
	}
	
}
