/*
 * Static factories that turn a detected file change into the matching agent event. Addition and
 * modification are built from the file's current content. Deletion has no content to read, so it
 * takes the data source instance and resource type instead.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.IAgentContentChangeEvent;
import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.ds.filemonitor.FileContent;

public class AgentFileChangeEvent {
 
	public AgentFileChangeEvent() {
		;
	}

	public static IAgentContentChangeEvent getAdditionChangeEvent(long pEventTime, AFileSpec pFile, FileContent content) {
		return new AgentFileAdditionEvent(pEventTime, pFile, content);
	}
	
	public static IAgentContentChangeEvent getModificationChangeEvent(long pEventTime, AFileSpec pFile, FileContent content) {
		return new AgentFileModificationEvent(pEventTime, pFile, content);
	}

	/**
	 * The file's name and owner for a deletion come from pFile, inside the AgentFileDeletionEvent
	 * constructor.
	 */
	public static IAgentContentChangeEvent getDeletionChangeEvent(long pEventTime,
																  AFileSpec pFile,
																  IDataSourceInstance pDSInstance,
																  Class pResourceType) {
		return new AgentFileDeletionEvent(pEventTime, pFile, pDSInstance, pResourceType);
	}
	
	
	
}
