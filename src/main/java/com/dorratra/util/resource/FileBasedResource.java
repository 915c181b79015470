package com.dorratra.util.resource;

import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.file.FileBasedResourceReader;
import com.dorratra.util.resource.file.FileBasedResourceWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resource backed by a file path that is canonicalized once, when the resource is built.
 */
public class FileBasedResource implements IResource {

    private final File fSource;      

    public FileBasedResource(String source) {
        super();
        // Rejected up front so a null path never reaches canonicalization.
        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }
        fSource = ExtendedFile.getCanonicalFile(source);
    }

    // These methods comprise the IResource interface.

    public boolean IResource_isFileResource() {
        return true;
    }


    public String IResource_getLocation() {
        return fSource.getAbsolutePath();
    }


    public URL IResource_getURL() throws MalformedURLException {
        // File.toURL does not escape characters such as spaces in the path.
        return fSource.toURL();
    }


    public InputStream IResource_getContents() throws IOException {
        // The caller owns the returned stream and must close it.
        return new FileInputStream(fSource);
    }

    public FileReader IResource_getSourceContents() throws IOException {
        return new FileReader(fSource);
    }

    public IResourceReader IResource_getResourceReader() {
        return new FileBasedResourceReader(fSource);
    }
    
    public IResourceWriter IResource_getResourceWriter () {
        return new FileBasedResourceWriter(fSource);
    }
    
    protected File getFile() {
        return fSource;
    }
    
    /* 
       returns an IResource relative to the contextResource based on the source path
       the source is a file path that can have the following syntax:
         Absolute path - starts with a / (e.g., /mydir/myfile.txt)
         Relative path - any other syntax
           e.g., "./mydir/myfile.txt" 
               (that is, just like the / case, but infers the current directory from the context resource)

       if at all anything goes wrong, it just returns an IResource based on the source path, 
       and ignores the context resource

    */
    public static IResource getRelativeResource(String source, IResource contextResource) {
        // Fallback result: if the context does not apply or anything below throws, the source path
        // is used as given.
        IResource result = new FileBasedResource(source);
        try {
            /* 
              not going to worry about the case where the context resource is not a FileBasedResource
              i.e., these other types will just skip the logic and the result will be set to a default
                    FileBasedResource using the input source
            */
            if (contextResource != null && contextResource.IResource_isFileResource()) {
                // /mydir/myfile.txt (UNIX)
                // \mydir\myfile.txt (Windows)
                // X:\mydir\myfile.txt (Windows)
                // .\mydir\myfile.txt
                // ./mydir/myfile.txt

                // create file path for "./mydir/myfile.txt" and ".\mydir\myfile.txt"
                String relPath = new StringBuffer(".").append(File.separator).append(source).toString();

                // Prefixing "./" only yields the same canonical path when source is relative, so
                // absolute paths such as /x or X:\x skip the context logic.
                File relFile = new File(relPath);
                File inputFile = new File(source);
            
                // the file path comparison is the same for:
                //  ./mydir/myfile.txt  UNIX
                //  .\mydir\myfile.txt  Windows

                // so it returns the same relative path for both for those above patterns
                if (relFile.getCanonicalPath().equals(inputFile.getCanonicalPath())) {
                    // the context resource is a file based resource
                    FileBasedResource contextFileResource = (FileBasedResource)contextResource;
                    
                    // get the handle to the context file
                    File contextFile = contextFileResource.getFile();
                    
                    // need to perform a check here since a context resource can be created with a name
                    // in which case, the resource may have nothing to do with any actual entity in the file system
                    
                    // if the file exists and it not a directory, then return the 
                    // parent of the file (i.e., its directory)
                    if (contextFile.exists() && !contextFile.isDirectory()) {
                        // A context naming an existing file stands for its directory; a path that
                        // does not exist is treated as a directory itself.
                        contextFile = contextFile.getParentFile();
                    }

                    // use only the directory portion of the context file (in case it's a directory, it's just the directory)
                    String contextDirString = contextFile.getCanonicalPath();
                    // create full path <context dir>\mydir\myfile.txt  (Windows)
                    //                  <context dir>/mydir/myfile.txt (UNIX)
                    String fullPath = new StringBuffer(contextDirString).append(File.separator).append(source).toString();
                    // For context /a/b.txt and source c/d.txt this gives /a/c/d.txt.
                    result = new FileBasedResource(fullPath);


                }
            }
        }
        catch (Exception e) {
            // if anything goes wrong, it returns a FileBasedResource using the input source
        }
        
        return result;
    }
}
