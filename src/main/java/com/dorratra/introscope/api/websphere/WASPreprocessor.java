package com.dorratra.introscope.api.websphere;

import java.util.Hashtable;

/**
 * This interface is a modified version of the com.ibm.websphere.classloader.ClassLoaderPlugin.
 */
public interface WASPreprocessor
{
  // system property key of the AutoProbe configuration file
  public static final String kAutoProbeConfigurationFileLocation = "com.ibm.websphere.introscope.configFile";
  
 /**
  * Initializes this plugin.
  * @param parameters - properties to initialize this plugin with
  */
  public void initialize(Hashtable parameters);

 /**
  * Transforms the bytes of a class.
  * @param className - the name of the current class
  * @param bytes - the bytes of the class
  * @return byte[] containing the transformed bytes
  * for the given class.  
  */ 
  public byte[] preprocess(String className, byte[] bytes);
}
