package com.dorratra.introscope.api.iplanet.appserver;

import java.util.Hashtable;

/**
 * This interface can be used to perform custom instrumentation of classes
 * loaded on the iPlanet Web/Application Servers.  Implementations receive
 * the bytes of each Java class file and may return rewritten bytecodes.
 *
 *<p>
 *The following properties can be used to configure AutoProbe:</p>
 *<ul>
 *<li><code>com.dorratra.introscope.iplanet.appserver.configFile</code>:
 *The fully qualified file name of the properties file for this preprocessor.
 *</li>
 *<li><code>com.dorratra.introscope.probebuilder.iplanet.appserver.propertiesFile</code>:
 *The name of the properties file used to configure AutoProbe.
 *</li> <li>
 *<code>com.dorratra.introscope.probebuilder.iplanet.appserver.homeDirectory</code>:
 *A relative path for the location of the files used to configure
 *AutoProbe.  When omitted, the default value is <code>wily</code>.</li> <li>
 *<code>com.dorratra.introscope.probebuilder.iplanet.appserver.enable</code>
 *(optional): Used to disable AutoProbe; defaults to true</li> </ul>
 *
 * @see IASAutoProbe
 */
public interface IASPreprocessor {

    /**
     * Initialize this class.
     *
     * @param parameters the name/value pairs that are used to configure this 
     * 	<code>IASPreprocessor</code>
     *
     * @supported.api  
     */
    void initialize(Hashtable parameters);


    /**
     * Returns the bytes to be used for the class being loaded.
     *
     * <ol>
     * 
     * <li>If the return value is <code>null</code>, the original  <code>byte[]
     * </code> is used. </li>
     *
     * <li>Otherwise the returned array is used for the remainder of the
     * class load.  This may be the input array or a new array containing
     * modified bytecodes. </li>
     *
     * </ol>
     *
     * @param  className the name of the class to be loaded
     * @param  classBytes the contents of a Java class file
     * @return null, the input array to this method, or an array containing
     *         the output bytecodes.
     *
     * @supported.api  
     */
    byte[] preprocess(String className, byte[] classBytes);
}
