package com.dorratra.introscope.api.sun.appserver;

import com.sun.appserv.BytecodePreprocessor;
import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

/**
 * This class is the public class loading facility that is expected in
 * the Sun application server.
 */
public final class SunONEAutoProbe implements BytecodePreprocessor
{
  /**
   * Read once at construction, so changing the property later has no effect on this instance.
   */
  private final boolean fEnabled;


  public SunONEAutoProbe() {
    super();
    // The enable flag is fixed before the shim is initialized, and the shim is initialized even
    // when the probe is disabled.
    fEnabled = calculateEnabled();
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

    // A missing property defaults to "true", so the probe is on unless the property is set to
    // something else.
    String enable_String = System.getProperty(KSunONEAutoProbeKeys.kKey_Enable, Boolean.TRUE.toString());
    // Boolean.valueOf accepts only "true" in any case; any other text, such as "yes" or "1",
    // disables the probe.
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
   * @see com.sun.appserv.BytecodePreprocessor#initialize(java.util.Hashtable)
   */
  public final boolean initialize(final Hashtable parameters)
  {
    return true;
  }


  /**
   * @see com.sun.appserv.BytecodePreprocessor#preprocess(String, byte[])
   */
  public final byte[] preprocess(final String className, final byte[] classBytes)
  {
    // When disabled, the input array is returned untouched, so the server sees exactly the bytes
    // it passed in.
    if (isEnabled()) {
      try {
        //
        // The loader is always passed as not available.
        //
        // AgentShim.ProbeBuilderEntryPoint_transformClass(...) returns null if the bytes are returned
        // unchanged.
        //
        final byte[] transformed;
        transformed = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, className, null, null, classBytes);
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
      return classBytes;
    }
  }
}
