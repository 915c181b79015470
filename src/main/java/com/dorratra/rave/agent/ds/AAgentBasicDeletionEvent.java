/*
 * Base agent event holding a changed resource's key and the matching spec-level content change
 * event, both fixed at construction. Its getValue throws, so only subclasses that carry a value,
 * like AAgentBasicEvent, can report one.
 */
package com.dorratra.rave.agent.ds;

import com.dorratra.rave.spec.IContentChangeEvent;

import java.io.Serializable;

public abstract class AAgentBasicDeletionEvent implements IAgentContentChangeEvent {

    private final Serializable key;
    private final IContentChangeEvent changeEvent;

    public AAgentBasicDeletionEvent(Serializable key, IContentChangeEvent changeEvent) {
        this.key = key;
        this.changeEvent = changeEvent;
    }

    public final Serializable getKey() {
        return key;
    }

    /**
     * Deletion events carry no value; always throws.
     */
    public Serializable getValue() {
        throw new UnsupportedOperationException("Invalid call!");
    }

    public final IContentChangeEvent getContentChangeEvent() {
        return changeEvent;
    }
}
