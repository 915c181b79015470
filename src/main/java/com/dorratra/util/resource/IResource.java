/*
 * Common view of a readable and writable resource, implemented for files and for classpath
 * entries. isFileResource tells callers whether the object is file-backed before they treat it as
 * one.
 */
package com.dorratra.util.resource;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface IResource {
    public boolean IResource_isFileResource();
    public String IResource_getLocation();
    public URL IResource_getURL() throws MalformedURLException;
    public InputStream IResource_getContents() throws IOException;
    public FileReader IResource_getSourceContents() throws IOException;
    public IResourceReader IResource_getResourceReader();
    public IResourceWriter IResource_getResourceWriter();
}
