package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Told the properties of a watched configuration when they are first read and each time they change.
 */
public interface IConfigurationListener {
    /**
     * Receives the configuration's properties as now read, on first read and after every change.
     */
    public void onChange(IndexedProperties newProperties);
}
