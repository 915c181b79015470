package com.dorratra.util.resource.systemresource;

import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents a system resource.
 * A system resource is defined by a resource key, which is the path of the resource
 * relative to a classpath root, with packages delimited by '/' characters.  For example,
 * 
 * <br>
 * <br>
 * 
 * fully qualified name : c:\<root dir>\com\wily\text\test\MyText.properties<br> 
 * system resource key  :                   com/dorratra/text/test/MyText.properties<br>
 * <br>
 * A key beginning with '/' is absolute.  Package elements must be valid Java identifiers.
 * 
 * Null system resource keys are treated as empty system resources.
 */
public class SystemResource {
    /**
     * Classpath keys always use "/", whatever the platform separator is.
     */
    private static final String kSeparator      = "/";
    private static final String kEmptyString    = "";
    
    // valid resource characters are '.', '-' and java identifier characters
    
    private static final char[] kValidResourceChars = {'.', '-'};
    
    /**
     * A resource is absolute only if its key started with "/", or if it inherited that from an
     * absolute context.
     */
    private boolean                 fIsAbsolute = false;
    private final Vector            fPackages   = new Vector();
    private String                  fName       = null;
    
    
    public SystemResource(String pSystemResourceName, boolean shouldVerifyResource) throws InvalidSystemResourceException {
        this(null, pSystemResourceName, shouldVerifyResource);
    }

    public SystemResource(SystemResource pContext, String pSystemResourceName, boolean shouldVerifyResource) throws InvalidSystemResourceException {
        // Order matters: the key must be parsed before the context packages can be added ahead of
        // it.
        parse(pSystemResourceName);
        makeRelativeToResource(pContext);
        if (shouldVerifyResource) {
            verifyResource();
        }
    }
    
    
    /* 
       the input system resource name may be valid relative or absolute Java format,
       but it may not be valid as a system resource
    */
    private void verifyResource() throws InvalidSystemResourceException {
        // Lookup uses the key without its leading "/", because the system class loader expects
        // names without a leading slash.
        if (ClassLoader.getSystemResource(getRelativeResource()) == null) {
            throw new InvalidSystemResourceException(new FormattedLocalizableMessage("Invalid_System_Resource_Element_Key",getRelativeResource()));
        }
    }
    
    
    /**
     * Splits the key on "/"; every segment except the last must be a Java identifier, and the last
     * becomes the name.
     */
    private void parse(String pResourceKey) throws InvalidSystemResourceException {
        if (pResourceKey == null) {
            pResourceKey = kEmptyString;
        }
        
        // need to make sure we catch leading "/" and double "//" ... hence
        // the returnDelims flag is used
        
        boolean isFirstToken = true;
        boolean lastWasDelimiter = false;

        // an absolute path begins with a "/"
        
        StringTokenizer tokenizer = new StringTokenizer(pResourceKey, kSeparator, true);
        // With delimiters returned, "a/b/C.properties" gives packages [a, b] and name
        // C.properties, and "/a" marks the key absolute.
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            boolean tokenIsDelimiter = token.equals(kSeparator);
            
            if (tokenIsDelimiter) {
                // the first token is either a delimiter or not...
                if (isFirstToken) {
                    setAbsolute(true);
                }
                
                if (lastWasDelimiter) {
                    // consecutive delimiters give an empty package,
                    // which addPackage rejects
                    addPackage(kEmptyString);
                }
            }
            else {
                // if there are more tokens, then this token is a package, 
                // otherwise it's the resource name - it may actually 
                // be invalid

            	if (tokenizer.hasMoreTokens()) {
                    addPackage(token);
                }
                else {
                    // A trailing "/" leaves the last segment as a package, so "a/b/" has no name
                    // and getName returns null.
                    setName(token);
                }
            }
            
            isFirstToken = false;
            lastWasDelimiter = tokenIsDelimiter;
        }
    }
    
    
    /**
     * The context's packages go in front of this key's own, in order: context a/b plus c/D.txt
     * gives a/b/c/D.txt. Absolute keys ignore the context.
     */
    private void makeRelativeToResource(SystemResource pContext) {
        if ((pContext != null) && !(this.isAbsolute())) {
            Enumeration packages = pContext.fPackages.elements();
            int index = 0;
            while (packages.hasMoreElements()) {
                String pkg = (String)packages.nextElement();
                // The running index keeps the context packages in their original order ahead of
                // the existing ones.
                this.fPackages.insertElementAt(pkg, index++);
            }
            setAbsolute(pContext.isAbsolute());
        }
    }
    
    
    private void setAbsolute(boolean pValue) {
        fIsAbsolute = pValue;
    }
    
    
    public boolean isAbsolute() {
        return fIsAbsolute;
    }

    
    /**
     getNumPackages. <br><br>
     @return Returns the number of packages in the system resource name.
     */
    public int getNumPackages() {
        return fPackages.size();
    }
    
    
    /**
     getPackage. <br><br>
     @param pIndex index of package.
     @return the package at the given index.
     */
    public String getPackage(int pIndex) {
        // Indexes outside 0 to size-1 throw IllegalArgumentException.
        if ((pIndex < 0) || (pIndex >= fPackages.size())) {
            throw new IllegalArgumentException();
        }
        return (String)fPackages.elementAt(pIndex);
    }
    
    
    
    private void addPackage(String name) throws InvalidSystemResourceException {
        if (!isValidJavaIdentifier(name)) {
            throw new InvalidSystemResourceException(new FormattedLocalizableMessage("Invalid_System_Resource_Element_Key",name));
        }
        
        fPackages.addElement(name);
    }
    
    
    /**
     * Package segments must be Java identifiers, so "my-dir" or "1abc" are rejected here even
     * though names may use '-'.
     */
    private boolean isValidJavaIdentifier(String name) {
        // valid if nonempty and first is a start and the rest are part (according
        // to Java rules
        
        if ((name == null) || (name.length() == 0)) return false;
        
        if (!Character.isJavaIdentifierStart(name.charAt(0))) return false;
        
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) return false;
        }
        
        return true;
    }
        
    
    /**
    getName. <br><br>
    @return Returns the name of the resource if there is one, otherwise
    null.
    */
    public String getName() {
        return fName;
    }
        
    
    
    /**
     * A name may contain '.' and '-', so "MyText.properties" passes while the same text as a
     * package would fail.
     */
    private void setName(String name) throws InvalidSystemResourceException {
        if (!isValidResourceName(name)) {
            throw new InvalidSystemResourceException(new FormattedLocalizableMessage("Invalid_System_Resource_Element_Key",name));
        }
        
        fName = name;
    }
    
    
    /* 
       a resource name is valid if it is nonempty and all characters are valid,
       where valid characters are '.', '-' and valid java identifier chars.
    */
    private boolean isValidResourceName(String name) {
        if ((name == null) || (name.length() == 0)) return false;
        
        for (int i = 0; i < name.length(); i++) {
            if (!isValidResourceCharacter(name.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    
    private boolean isValidResourceCharacter(char c) {
        if (Character.isJavaIdentifierPart(c)) return true;
        
        for (int i = 0; i < kValidResourceChars.length; i++) {
            if (c == kValidResourceChars[i]) return true;
        }
        
        return false;
    }
    
    
    public InputStream getInputStream() {
        return ClassLoader.getSystemResourceAsStream(getRelativeResource());
    }
    
    
    public URL getURL() {
        return ClassLoader.getSystemResource(getRelativeResource());
    }

    
    /**
     * Builds the key without a leading "/"; an empty resource gives the empty string.
     */
    public String getRelativeResource() {
        StringBuffer buf = new StringBuffer();

        Enumeration packages = fPackages.elements();
        
        while (packages.hasMoreElements()) {
            String pkg = (String)packages.nextElement();
            buf.append(pkg);
            buf.append(kSeparator);
        }
        
        if (fName != null) {
            buf.append(fName);
        }
        
        return buf.toString();
    }

    
    // the toString is the same as getRelativeResource() or 
    // begins with a '/' if it's an absolute resource
    
    public String toString() {
        if (isAbsolute()) {
            StringBuffer buf = new StringBuffer();
            buf.append(kSeparator);
            buf.append(getRelativeResource());
            return buf.toString();
        }
        
        return getRelativeResource();
    }
}
