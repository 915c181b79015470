/*
 * Adapts a classpath resource, described by SystemResource, to IResource, deriving the location,
 * URL, stream, reader and writer from that one key. It reports itself as not file-based, so
 * FileBasedResource.getRelativeResource ignores it as a context.
 */
package com.dorratra.util.resource;

import com.dorratra.util.resource.systemresource.InvalidSystemResourceException;
import com.dorratra.util.resource.systemresource.SystemResource;
import com.dorratra.util.resource.systemresource.SystemResourceBasedResourceReader;
import com.dorratra.util.resource.systemresource.SystemResourceBasedResourceWriter;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SystemResourceBasedResource implements IResource {

    private final SystemResource                    fSource;
    private final IStringLocalizer 					fLocalizer;
    
    /**
     * Passing true makes SystemResource look the key up on the system class path, so a missing
     * resource fails here with InvalidSystemResourceException rather than later.
     */
    public SystemResourceBasedResource(String name, IStringLocalizer localizer) throws InvalidSystemResourceException {
        this(new SystemResource(name, true), localizer);
    }
    
    public SystemResourceBasedResource(SystemResource source, IStringLocalizer localizer) {
        super();
        Assertion.wilyAssert(source != null);
        fSource = source;
        fLocalizer = localizer;
    }
    
    private IStringLocalizer getStringLocalizer() {
    	return fLocalizer;
    }


    // These methods comprise the IResource interface.

    public boolean IResource_isFileResource() {
        return false;
    }


    /**
     * Absolute keys come back with a leading slash, relative ones without.
     */
    public String IResource_getLocation() {
        return fSource.toString();
    }


    public URL IResource_getURL() throws MalformedURLException {
        return fSource.getURL();
    }


    public InputStream IResource_getContents() throws IOException {
        return fSource.getInputStream();
    }

    public FileReader IResource_getSourceContents() throws IOException {
        // There is no FileReader for a classpath entry, so callers get null here and have to check
        // for it.
        return null;
    }

    public IResourceReader IResource_getResourceReader() {
        return new SystemResourceBasedResourceReader(fSource);
    }
    
    public IResourceWriter IResource_getResourceWriter() {
        return new SystemResourceBasedResourceWriter(fSource, getStringLocalizer());
    }
}
