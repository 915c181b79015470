package com.dorratra.util.resource.file;

import com.dorratra.util.resource.IResourceWriter;

import java.io.File;

/**
 * IResourceWriter for the files beside (or below) a file resource.
 */
public class FileBasedResourceWriter extends AFileBasedResource implements IResourceWriter
{
    /**
     * pFile goes unchanged to AFileBasedResource; this class adds no state of its own.
     */
    public FileBasedResourceWriter(File pFile)
    {
        super(pFile);
    }
}
