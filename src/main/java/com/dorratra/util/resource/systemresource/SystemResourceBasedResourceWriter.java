package com.dorratra.util.resource.systemresource;

import com.dorratra.util.resource.IResourceWriter;
import com.dorratra.util.text.IStringLocalizer;

/**
 * IResourceWriter for the class path resources relative to a system resource.
 */
public class SystemResourceBasedResourceWriter implements IResourceWriter {

    private final SystemResource fContext;
    private final IStringLocalizer fLocalizer;

    /**
     * Both arguments are stored as given; neither is checked for null here.
     */
    public SystemResourceBasedResourceWriter(SystemResource context, IStringLocalizer localizer) {
        fContext = context;
        fLocalizer = localizer;
    }
}
