/*
 * Agent event for a changed file, pairing its spec with a new cache entry and a modification event
 * built from the same FileContent.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.AAgentBasicEvent;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.ds.filemonitor.FileContent;

class AgentFileModificationEvent extends AAgentBasicEvent {

	AgentFileModificationEvent(long detectionTime, AFileSpec fileS, FileContent fileContent) {
		// The new size, timestamp and digest replace the cached values, so the next comparison
		// uses what this event reports.
		super(fileS, new FileCacheEntry(fileS, fileContent.getSize(), 
				fileContent.getLastModifiedTimestamp(),
				fileContent.getDigest()), AContentChangeEvent.getModificationChangeEvent(detectionTime, fileContent));
	}
	
}
