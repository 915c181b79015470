package com.dorratra.util;

/**
 * Told the new name when a named object is renamed.
 */
public interface INameChangeListener {
    /**
     * Receives the name the object has been given.
     */
    public void INameChangeListener_nameChanged(String newName);
}
