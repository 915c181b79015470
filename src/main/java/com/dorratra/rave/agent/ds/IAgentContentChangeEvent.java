package com.dorratra.rave.agent.ds;

import com.dorratra.rave.spec.IContentChangeEvent;

import java.io.Serializable;

/**
 * An extension to the {@link IContentChangeEvent} interface which enables the {@link IDataSourceInstance} to be passed
 * back to the agent, so that the key and value can also be filled.
 * <p>
 * @see com.dorratra.rave.spec.IContentChangeEvent
 * @see com.dorratra.rave.spec.IDataSourceInstance
 */
public interface IAgentContentChangeEvent {

	/**
	 * The key under which the event's content is filled in when the event is passed back to the
	 * agent.
	 */
	public Serializable getKey();

	public Serializable getValue();

	/**
	 * The spec-level event that this agent event wraps.
	 */
	public IContentChangeEvent getContentChangeEvent();

}
