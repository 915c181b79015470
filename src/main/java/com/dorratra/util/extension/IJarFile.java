package com.dorratra.util.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;

/**
 * Encapsulated interface for manipulating jar files, whether in the filesystem, as streams, or by
 * other means.
 * <p>
 * This interface should provide a familiar but well-controlled surface for extension mechanism 
 * classes to interact with. It mirrors JDK functionality and directly exposes some of that
 * functionality without type translation.
 * </p>
 *
 */
public interface IJarFile {

    /**
     * Returns the <code>InputStream</code> for the named entry or <code>null</code>.
     * @param entryName the name of the entry to be searched and returned
     * @return the <code>InputStream</code> or <code>null</code>
     * @throws IOException if any problem occurs in manipulating the stream
     */
    InputStream getInputStream(String entryName) throws IOException;
    
    /**
     * Returns the main JDK <code>Attributes</code> object of the jar file.
     */
    Attributes getMainAttributes();    
}
