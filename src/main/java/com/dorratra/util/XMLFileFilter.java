package com.dorratra.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose names end in ".xml" (in any case), and directories if asked to.
 */
public class XMLFileFilter implements FileFilter
{
    private static final String kExtension = ".xml";

    private final boolean fAcceptDirectories;

    public XMLFileFilter(boolean acceptDirectories)
    {
        fAcceptDirectories = acceptDirectories;
    }

    public boolean accept(File file)
    {
        // Directories are checked before the name, so a directory called "x.xml" follows
        // fAcceptDirectories.
        if (file.isDirectory())
        {
            return fAcceptDirectories;
        }
        return file.getName().toLowerCase().endsWith(kExtension);
    }
}
