/*
 * Reacts to a configuration change by rewriting the relative file paths of file-based appenders
 * into locations resolved against the resource given at construction. It then passes the adjusted
 * properties to the native feedback backend for configuration. The incoming properties object is
 * changed in place.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.LogFileUtilities;
import com.dorratra.util.feedback.backend.NativeFeedbackBackend;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class WilyLog4JConfigureAndWatchHelper implements IConfigurationListener {

    private IResource resource;
    public WilyLog4JConfigureAndWatchHelper(IResource resource) {
        this.resource = resource;
    }

    public void onChange(IndexedProperties newProps) {

        List appendersBasedOnFile = LogFileUtilities.getAppendersBasedOnFile(newProps);
        for (Iterator iterator = appendersBasedOnFile.iterator(); iterator.hasNext();) {
            String appenderFileProp = (String) iterator.next();
            String appenderFilePath = newProps.getTrimmedProperty(appenderFileProp);
            // File.isAbsolute only inspects the path string; it does not touch the file system.
            File testAbsolutePath = new File(appenderFilePath);
            boolean isAbsolute = testAbsolutePath.isAbsolute();
            if(!isAbsolute){
                // Resolve relative log file paths against the configuration resource
                IResource logResource = FileBasedResource.getRelativeResource(appenderFilePath, resource);
                // Overwrites the same key, so the backend receives the resolved location instead
                // of the relative path.
                newProps.put(appenderFileProp, logResource.IResource_getLocation());
            }


        }
        // Runs only after every relative path has been rewritten, so the backend never sees an
        // unresolved relative file path.
        NativeFeedbackBackend.getNativeFeedbackBackend().configureFromProperties(newProps);
    }
}
