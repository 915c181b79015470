package weblogic.boot;

import java.util.Hashtable;

/**
 * A hook that can modify the byte codes of a class before it is defined.
 */
public interface ClassPreProcessor {
    /**
     * Initialize a ClassPreProcessor.
     * 
     * @param params   Attributes passed to the preprocessor.
     */

    public void initialize(Hashtable params);

    /**
     * Gives the preprocessor a chance to modify the contents of a class.
     * 
     * @param className - Name of the class being loaded
     * 
     * @param thebytes - The bytes for this class, presently as they are
     *                   represented in the .class file being processed.
     * 
     * @return An array of (possibly modified) class bytes.
     */

    public byte[]preProcess( String className, byte[] thebytes);
}
