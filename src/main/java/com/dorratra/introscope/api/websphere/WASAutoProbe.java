/*
 * Instruments class bytes for WebSphere by acting as both a WASPreprocessor and a
 * ClassLoaderPlugin. The constructor reads the enable flag, then builds two plugin chains from
 * comma-separated class names in system properties, and only then initializes the agent shim. Each
 * entry point passes the bytes through its chain in order, each plugin receiving the previous
 * plugin's output. It then hands the result to internalPreprocess, which asks the agent shim to
 * transform it. A failing plugin is reported through AgentShim.handleError and skipped.
 */
package com.dorratra.introscope.api.websphere;

import com.ibm.websphere.classloader.ClassLoaderPlugin;
import com.dorratra.introscope.agent.AgentShim;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class is the public class loading facility that is expected in
 * the IBM Websphere application server.
 */
public final class WASAutoProbe implements WASPreprocessor, ClassLoaderPlugin
{
  /**
   * Fixed at construction, so changing the property later has no effect; it gates only the shim
   * transform, and the plugin chains run even when it is false.
   */
  private final boolean fEnabled;

  /**
   * Both arrays are empty rather than null when their property is absent, so the loops below need
   * no null check.
   */
  private final ClassLoaderPlugin[] fClassLoaderPlugins;
  private final WASPreprocessor[] fWASPreprocessorPlugins;

  public WASAutoProbe() {
    super();
    fEnabled = calculateEnabled();
    //
    // Initialize the ClassLoaderPlugins array
    //
    String plugins = System.getProperty(KWASAutoProbeKeys.kClassLoaderPlugins);
    ArrayList al = new ArrayList();
    if (null != plugins) {
      // StringTokenizer merges consecutive commas, so "a.B,,c.D" yields two names, but tokens are
      // not trimmed: in "a.B, c.D" the second name keeps its leading space.
      StringTokenizer st = new StringTokenizer(plugins,",");
      while (st.hasMoreElements()) {
        try {
          // The class needs a public no-argument constructor; a missing class, a failed
          // construction or a ClassCastException all land in the Throwable handler and that entry
          // is skipped.
          al.add((ClassLoaderPlugin) Class.forName(st.nextToken()).newInstance());
        } catch (Throwable t) {
          // The inner try keeps a failing error report from aborting construction of the remaining
          // plugins.
          try {
            AgentShim.handleError("A problem occurred while constructing class loader plugin: " + t.toString(),t);
          } catch (Throwable t2) {
          }
        }
      }
    }
    fClassLoaderPlugins = (ClassLoaderPlugin[]) al.toArray(new ClassLoaderPlugin[al.size()]);
    //
    // Initialize the WASPreprocessorPlugins array
    //
    plugins = System.getProperty(KWASAutoProbeKeys.kWASPreprocessorPlugins);
    al = new ArrayList();
    if (null != plugins) {
      StringTokenizer st = new StringTokenizer(plugins,",");
      while (st.hasMoreElements()) {
        try {
          al.add((WASPreprocessor) Class.forName(st.nextToken()).newInstance());
        } catch (Throwable t) {
          try {
            AgentShim.handleError("A problem occurred while constructing WAS preprocessor plugin: " + t.toString(),t);
          } catch (Throwable t2) {
          }
        }
      }
    }
    // Built before the shim is initialized, so a plugin's constructor runs before the agent shim
    // is set up.
    fWASPreprocessorPlugins = (WASPreprocessor[]) al.toArray(new WASPreprocessor[al.size()]);
    //
    // The result of the agent shim initialization is ignored; the shim is
    // presumed to be enabled.
    //
    AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
  }


  /**
   * @return boolean Calculate whether this auto probe is enabled or not.
   */
  private boolean calculateEnabled() {

    String enable_String = System.getProperty(KWASAutoProbeKeys.kKey_Enable, Boolean.TRUE.toString());
    Boolean enable_Boolean = Boolean.valueOf(enable_String);

    return enable_Boolean.booleanValue();
  }


  /**
   * @return boolean Return whether this auto probe is enabled or not.
   */
  private boolean isEnabled() {
    return fEnabled;
  }

  /**
   * Final stage of every entry point, run after the plugin chain has had the bytes.
   */
  private byte[] internalPreprocess(final String className, final byte[] classBytes)
  {
    if (isEnabled()) {
      try {
        //
        // The loader is always passed as not available.
        //
        // AgentShim.ProbeBuilderEntryPoint_transformClass(...) returns null if the bytes are returned
        // unchanged.
        //
        final byte[] transformed;
        // The loader is reported unavailable and null is passed for the loader.
        transformed = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, className, null, null, classBytes);
        // A null result means the shim left the class alone, so the input bytes are returned.
        if (null == transformed) {
          return classBytes;
        }
        return transformed;
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        //
        // Return the original bytes
        //
        return classBytes;
      }
    } else {
      // When disabled, the bytes come back exactly as the plugins left them.
      return classBytes;
    }
  }


  /**
   * @see com.dorratra.introscope.api.websphere.WASPreprocessor#initialize(java.util.Hashtable)
   */
  public final void initialize(final Hashtable parameters) {
    // Forwards the parameters only to the WAS preprocessor plugins; the class loader plugins get
    // no initialize call here.
    for (int index = 0; (fWASPreprocessorPlugins.length > index); index++) {
      try {
        fWASPreprocessorPlugins[index].initialize(parameters);
      } catch (Throwable t) {
        try {
          AgentShim.handleError("A problem occurred in WAS preprocessor plugin initialize: " + t.toString(),t);
        } catch (Throwable t2) {
        }
      }
    }
  }


  /**
   * @see com.dorratra.introscope.api.websphere.WASPreprocessor#preprocess(String, byte[])
   */
  public final byte[] preprocess(final String className, final byte[] classBytes) {
    byte[] retBytes = classBytes;
    for (int index = 0; (fWASPreprocessorPlugins.length > index); index++) {
      try {
        // Chaining: if plugin A throws, retBytes keeps its earlier value. With plugins A and B,
        // where A fails, B receives the original bytes.
        retBytes = fWASPreprocessorPlugins[index].preprocess(className, retBytes);
      } catch (Throwable t) {
        try {
          AgentShim.handleError("A problem occurred in WAS preprocessor plugin preprocess: " + t.toString(),t);
        } catch (Throwable t2) {
        }
      }
    }
    // The shim always sees the output of the last plugin that succeeded.
    return internalPreprocess(className, retBytes);
  }


  /**
   * @see com.ibm.websphere.classloader.ClassLoaderPlugin#preDefineApplicationClass(String, byte[])
   */
  public final byte[] preDefineApplicationClass(final String className, final byte[] classBytes) {
    byte[] retBytes = classBytes;
    for (int index = 0; (fClassLoaderPlugins.length > index); index++) {
      try {
        // Same chaining rule as preprocess: a failing plugin leaves retBytes unchanged for the
        // next one.
        retBytes = fClassLoaderPlugins[index].preDefineApplicationClass(className, retBytes);
      } catch (Throwable t) {
        try {
          AgentShim.handleError("A problem occurred in class loader plugin preDefineApplicationClass: " + t.toString(),t);
        } catch (Throwable t2) {
        }
      }
    }
    return internalPreprocess(className, retBytes);
  }


  /**
   * @see com.ibm.websphere.classloader.ClassLoaderPlugin#preDefineRuntimeClass(String, byte[])
   */
  public final byte[] preDefineRuntimeClass(final String className, final byte[] classBytes) {
    byte[] retBytes = classBytes;
    for (int index = 0; (fClassLoaderPlugins.length > index); index++) {
      try {
        // Runtime classes follow the same path as application classes, differing only in which
        // plugin method is called.
        retBytes = fClassLoaderPlugins[index].preDefineRuntimeClass(className, retBytes);
      } catch (Throwable t) {
        try {
          AgentShim.handleError("A problem occurred in class loader plugin preDefineRuntimeClass: " + t.toString(),t);
        } catch (Throwable t2) {
        }
      }
    }
    return internalPreprocess(className, retBytes);
  }
}
