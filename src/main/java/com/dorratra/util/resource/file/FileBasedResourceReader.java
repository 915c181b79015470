package com.dorratra.util.resource.file;

import com.dorratra.util.resource.IResourceReader;

import java.io.File;

/**
 * IResourceReader for the files beside (or below) a file resource.
 */
public class FileBasedResourceReader extends AFileBasedResource implements IResourceReader
{
    /**
     * pFile goes unchanged to AFileBasedResource; this class adds no state of its own.
     */
    public FileBasedResourceReader(File pFile)
    {
        super(pFile);
    }
}
