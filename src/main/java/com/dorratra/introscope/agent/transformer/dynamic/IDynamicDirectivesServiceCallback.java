package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;
import java.util.Collection;

/**
 * Allows code to push strings into a collection.
 */
public interface IDynamicDirectivesServiceCallback
{
    /**
     * Add a string to the collection.
     * @param name
     * @see #getCollection()
     */
    public void addToCollection (String name) throws ALocalizableException, IOException;
    
    /**
     * Get the collection.
     * @return a collection of Strings.
     * @see #addToCollection(String) 
     */
    public Collection getCollection();    
}
