package com.dorratra.util.resource.systemresource;

import com.dorratra.util.resource.IResourceReader;

/**
 * IResourceReader for the class path resources relative to a system resource.
 */
public class SystemResourceBasedResourceReader implements IResourceReader {

    /**
     * The system resource that relative resource names are resolved against.
     */
    private final SystemResource fContext;

    public SystemResourceBasedResourceReader(SystemResource context) {
        fContext = context;
    }
}
