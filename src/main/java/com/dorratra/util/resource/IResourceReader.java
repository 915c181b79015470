package com.dorratra.util.resource;

/**
 * Reads the resources that lie beside an IResource (see IResource_getResourceReader).
 */
public interface IResourceReader {
}
