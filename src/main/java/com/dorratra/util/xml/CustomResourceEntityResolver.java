package com.dorratra.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver with basic support for getting XML schema files from
 * a custom resource path, using a context path and resource prefix.
 * Note that if the resource is not found, reading the systemId is left up to
 * the parser -- which should catch a FileNotFound or IOException and signal a
 * parser error.
 */
public class CustomResourceEntityResolver implements EntityResolver {
    private final Class fClassContext;
    private final String  fResourcePrefix;
    
    
    /**
     * Creates a new instance with the XML schema identified by the resource
     * prefix in the context of the given context class.  For example, the following
     * entity resolver will try to resolve XML schema definitions from the resource
     * prefix "schemaDefinitions/". 
     * See {@link Class#getResource(java.lang.String)} for more info.
     * <code>
     * EntityResolver eR = new CustomResourceEntityResolver(BaseDeclaredCommand.class, "schemaDefinitions/");
     * </code>
     * @param classContext The class to use for getting the resource, cannot be null
     * @param resourcePrefix The prefix used to locate the schema definitions, cannot be null
     */
    public CustomResourceEntityResolver(Class classContext, String resourcePrefix) {
        // Assertions only check with -ea enabled; otherwise a null shows up later as
        // NullPointerException in resolveEntity.
        assert classContext != null;
        assert resourcePrefix != null;
        fClassContext = classContext;
        fResourcePrefix = resourcePrefix;
    }

    /**
     * Looks for a resource, identified by the given systemId,
     * which is located in the subdirectory identified by the resource prefix.
     * If the resource cannot be found, returns null.
     * @param publicId ignored
     * @param systemId The unique system identifier used to identify 
     * the resource in the underlying class loading system -- if the resource cannot be found,
     * null is returned
     */
    public InputSource resolveEntity(String publicId, String systemId) {
    	int index = systemId.lastIndexOf('/'); // forward slash legal as File seperator on all platforms
    	String fileName = systemId.substring(index + 1, systemId.length());
        
    	// A relative name resolves against the context class's package; a leading "/" in the
    	// prefix makes it classpath-absolute.
    	URL url = fClassContext.getResource(fResourcePrefix + fileName);
    	InputSource inputSource = null;
    	try {
    		if (url != null) {
    			InputStream inputStream = url.openStream();
    			inputSource = new InputSource(inputStream);
    		}
    	} catch (IOException ioException) {
    		// Null InputSource returned -- it is then the parser's job to try and resolve
            // the resource systemId itself -- like for Http based resources
    	}
    	// Null tells the parser to resolve the systemId itself.
    	return inputSource;
    }

}
