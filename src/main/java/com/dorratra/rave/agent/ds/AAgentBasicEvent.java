/*
 * Adds a value to the key-and-event base so that addition and modification events can report what
 * the resource now holds.
 */
package com.dorratra.rave.agent.ds;

import com.dorratra.rave.spec.IContentChangeEvent;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.Serializable;

public abstract class AAgentBasicEvent extends AAgentBasicDeletionEvent {

    private final Serializable value;

    public AAgentBasicEvent(Serializable key, Serializable value, IContentChangeEvent changeEvent) {
        super(key, changeEvent);
        this.value = value;
    }

    /**
     * This overrides the base getValue, which throws, and it is final, so every subclass returns
     * the stored value.
     */
    public final Serializable getValue() {
        return value;
    }

    public boolean equals(Object other) {
        throw new UnimplementedException();
    }

    public int hashCode() {
        throw new UnimplementedException();
    }
}
