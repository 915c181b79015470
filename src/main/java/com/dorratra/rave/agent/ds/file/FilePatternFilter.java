/*
 * Filters directory listings with a fileset's exclude patterns; FileDataSourceConfig builds one
 * per scan-directory and turns on full-path matching when fullpath is set.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.util.ExcludePattern;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Accepts directories and every file whose name (or canonical path, in full path
 * mode) is not matched by the exclude patterns.
 */
public class FilePatternFilter implements FileFilter {

    private final ExcludePattern[] fExcludePatterns;

 private boolean fullPath = false;
    
    public boolean isFullPath() {
     return fullPath;
    }

   
    public void setFullPath(boolean fullPath) {
     this.fullPath = fullPath;
    }

    public FilePatternFilter(ExcludePattern[] excludePatterns) {
        // A null array is replaced with an empty one, so accept never passes null patterns to
        // ExcludePattern.matches.
        if (excludePatterns == null) {
            fExcludePatterns = new ExcludePattern[0];
        } else {
            fExcludePatterns = excludePatterns;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Directories pass before any pattern check, so this filter never rejects a directory.
        if (file.isDirectory()) {
            return true;
        }
        String fileName = null;
        
        // Example: for /data/logs/a.tmp, name mode matches against a.tmp, while full-path mode
        // matches against the file's canonical path.
        if(fullPath){
         try {
          fileName = file.getCanonicalPath();
         } catch (IOException e) {
         }
        }else{
         fileName = file.getName();
        }
        
        return !ExcludePattern.matches(fExcludePatterns,fileName );
    }

}
