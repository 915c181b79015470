package com.dorratra.util.resource;

/**
 * Writes the resources that lie beside an IResource (see IResource_getResourceWriter).
 */
public interface IResourceWriter {
}
