package com.dorratra.util.resource.file;

import com.dorratra.util.io.ExtendedFile;

import java.io.File;

/**
 * Helper class to do some resource interface related processing.   This handles relative or absolute file paths.  
 */
public abstract class AFileBasedResource
{
    
    private static final String kEmptyString = ""; //$NON-NLS-1$
    private static final String kForwardSlashString = "/"; //$NON-NLS-1$
    private final File fDir;
    
    /**
     * Create a new file resource for a given file.   If the file path is a file directory, then all
     * relative locations shall be considered relative to the given file directory.   Otherwise, it shall be relative
     * to the parent file of the file.  If the file is null, then relative locations
     * will just be considered as relative to the current working directory.
     * @param pFile the base file for the resource.
     */
    public AFileBasedResource(File pFile)
    {    
        // fDir stays null for a null file, so relative names then resolve against the current
        // working directory.
        File initial = null;
        if (pFile == null)
        {
            initial = null;
        }
        else
        {
            String dir = pFile.getPath();
            if (!pFile.isDirectory())
            {
                // For a path that is not an existing directory, including one that does not exist,
                // its parent is used as the base.
                dir = pFile.getParent();
            }
            initial = ExtendedFile.getCanonicalFile(dir);
        }
        fDir = initial;
    }
    
    
    /**
     * Given a file name, obtain the file relative to the base directory.  Names starting with "/"
     * and absolute names are used as they are.
     * @param pName
     * @return File relative to base file or full file name.
     */
    protected File getRelativeFile(String pName)
    {
        if (pName == null)
        {
            // A null name is treated as an empty one, which resolves to the base directory itself.
            pName = kEmptyString;
        }
        File file = new File(pName);
        // A leading "/" is taken as it is, even on Windows, where File.isAbsolute would say no.
        if (pName.indexOf(kForwardSlashString) == 0)
        {
        	return file;
        }
        if ((fDir != null) && (!file.isAbsolute()))
        {
            // For base /a and name b/c.txt this gives /a/b/c.txt.
            file = new File(fDir, pName);
        }
        return file;
    }
    
    
    /**
     * Return the canonical file path for a file relative to this.    If the resource is created with an absolute 
     * file path, it still works (i.e. it just returns the same thing).
     * @param pName the file to look for relative to this resource.
     * @return the file relative to this.
     */
    protected String getResourceLocation(String pName)
    {
        File file = getRelativeFile(pName);
        return ExtendedFile.safeGetCanonicalPath(file);
    }
    
    
}
