/*
 * Builds and parses the correlation string passed between processes to join transaction traces.
 * For an incoming string, the base class parses six fixed fields. The seventh field, the optional
 * parameters, is Base64-decoded and deserialized into a HashMap, which is copied into the shared
 * cache. Outgoing strings run the reverse path: the cache's optional parameters are serialized,
 * Base64-encoded with compression above a configured size, and replaced by a marker when too long,
 * then appended to the fixed fields. Three configuration properties, registered once per class
 * load, set the compression type, the compression threshold and the maximum length.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.util.SerializationUtils;
import com.dorratra.util.Base64;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CorrelationId extends ABaseCorrelationId
{
  /**
   * Separate from the base class's flag of the same name; this one guards only the one-time
   * registration of the three properties.
   */
  private static boolean sAgentInitialized = false;
  private final static String kCompressMinLimitCrossProcessData = "introscope.agent.crossprocess.compression.minlimit";
  private final static int kDefaultCompressMinLimit = 1024;
  private final static String kCompressCrossProcessData = "introscope.agent.crossprocess.compression";
  private final static String kCorrelationIdMaxLimitCrossProcessData = "introscope.agent.crossprocess.correlationid.maxlimit";
  private static final int kDefaultCorrelationIdMaxLimit = 2048;
  private final static String kCompressCrossProcessDataNone = "none";
  private final static String kCompressCrossProcessDataLzma = "lzma";
  private final static String kCompressCrossProcessDataGzip = "gzip";
  private final static String kCrossProcessDataTooLong = "DataTooLargeDropped";
  private static final String kNoOptionalParams = "NoOptionalParams";

  private static int sDataDroppedLogThrottle = 10;  // Limits how many times the dropped data warning is logged
  
  private static CompressCrossProcessDataProperty sCompressCrossProcessDataProperty = null;
  private static CompressMinLimitCrossProcessDataProperty sCompressMinLimitCrossProcessDataProperty = null;
  private static CorrelationIdMaxLimitCrossProcessDataProperty sCorrelationIdMaxLimitCrossProcessDataProperty = null;

  protected void initializeAgent () { 
    try 
    {
      // The subclass lock is held around the base initialization as well, so the agent lookup and
      // property registration happen together, with the lock on ABaseCorrelationId.class taken
      // inside this one.
      synchronized (CorrelationId.class)
      {
        super.initializeAgent ();
        if (! sAgentInitialized)
        {
          // The static property instances are shared by all CorrelationId objects, and
          // base64EncodeBytes and resolveOptionalParams read them on each call.
          sCompressCrossProcessDataProperty = new CompressCrossProcessDataProperty(sAgent);
          sAgent.IAgent_getConfigurationManager ().add ( sCompressCrossProcessDataProperty, true);

          sCompressMinLimitCrossProcessDataProperty = new CompressMinLimitCrossProcessDataProperty(sAgent);
          sAgent.IAgent_getConfigurationManager ().add ( sCompressMinLimitCrossProcessDataProperty, true);

          sCorrelationIdMaxLimitCrossProcessDataProperty = new CorrelationIdMaxLimitCrossProcessDataProperty(sAgent);
          sAgent.IAgent_getConfigurationManager ().add ( sCorrelationIdMaxLimitCrossProcessDataProperty, true);
          
          sAgentInitialized = true;
        }
      }
      // Log levels are read once per construction, so a later change in level affects only
      // CorrelationId objects created afterwards.
      fIsDebugEnabled   = getAgentLogger().isDebugEnabled (kModule);
      fIsVerboseEnabled = getAgentLogger().isVerboseEnabled (kModule);
    } 
    catch (NullPointerException e)
    {
      // When the agent is unavailable, the base leaves sAgent and the logger null. The resulting
      // NullPointerException lands here, leaving the properties unregistered and both log flags
      // false.
      e.printStackTrace ();
    }
  
  }
  

  public CorrelationId()
  {
    super();
    // initializeAgent has to run first, because initializeCache reads the cache field it sets.
    initializeAgent ();
    initializeCache();
  }
  
  /*
   * constructor with default parsing
   */
  public CorrelationId(final String initialValue)
  {
    // Passes override as false, so the incoming id goes through setCorrelationID and not
    // overrideCorrelationId.
    this(initialValue,false);
  }
  
  
  /*
   * constructor with force override of incoming listed params
   */
  public CorrelationId(final String initialValue, final boolean override)
  {
    super();
    initializeAgent();
    String optionalParam = null;
    
    // The fixed fields are parsed first, and the seventh field they return, possibly null, is
    // decoded next. Only after both steps is the cache marked as holding an incoming correlation.
    optionalParam = resolveFixedParams(initialValue,override);
    resolveOptionalParams(optionalParam);
    cache.markIncomingCorrelation ();
  }

  
  
  /**
   * decompress and deserialize client-provided bytes into the SharedCrossProcessData cache.
   *
   * @param optionalParam the base-64 encoded, compressed, serialized form of the HashMap, if present.
   */
  protected void resolveOptionalParams (final String optionalParam)
  {
    if (optionalParam != null)
    {
      // Marker that base64EncodeBytes sends in place of the parameters when their encoding is over
      // its maximum length.
      if (optionalParam.equals (kCrossProcessDataTooLong))
      {
        if (getAgentLogger () != null && getAgentLogger ().isWarningEnabled (kModule) && sDataDroppedLogThrottle > 0)
        {
          getAgentLogger ().warn (kModule, "CorrelationId: Recevied data with dropped optional parameters. Parameters were too large to send.");
          sDataDroppedLogThrottle--;
        }
        return;
      }
      if (optionalParam.equals (kNoOptionalParams))
      {
        // if optionalParam == kNoOptionalParams, do not decode or parse
        return;
      }

      byte[] b = null;
      try
      {
        // Decoding uses this process's compression setting, not a value carried in the string.
        b = Base64.decode (optionalParam, sCompressCrossProcessDataProperty.getBase64Options ());
      }
      catch (Exception e)
      {
        Assertion.wilyAssert (false);
      }
      // An empty or null decode result skips deserialization, and the cache is left unchanged.
      if (b != null && b.length > 0)
      {
        HashMap params = null;
        // readStream returns null for anything but a HashMap, so only a HashMap is copied in.
        params = readStream (b);
        if (params != null)
        {
          cache.copyOptionalParamsIn (params);
        }
      }
    }
  }

  /**
   * deserialize the bytes received from the client process into a HashMap.
   *
   * @param b the decoded form of the text received from the client process.
   * @return the deserialized optional parameters, or null if they could not be read.
   */
  private static HashMap readStream(final byte[] b)
  {

    HashMap map = null;

    Object obj = null;
    IModuleFeedbackChannel feedback = null;

    try
    {
      // Any of the three caught exceptions leaves obj null. A failure while deserializing also
      // skips the logger lookup, so the null branch below then logs nothing.
      obj = SerializationUtils.getSerializableObjectFromByteArray(b);

      feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
    }
    catch (ClassNotFoundException cnfe)
    {
    }
    catch (AgentNotAvailableException agentNotAvaialbleException)
    {
    }
    catch (IOException ioe)
    {
    }
    if (obj != null)
    {
      if (obj instanceof HashMap)
      {
        // A non-HashMap object is logged at debug level and dropped, and the method returns null.
        map = (HashMap)obj;
      }
      else
      {
        if (feedback != null && feedback.isDebugEnabled(kModule))
        {
          feedback.debug(kModule, "Received an older/incompatible cross process data on wire. Ignoring the optional params");
        }
      }
    }
    else
    {
      if (feedback != null && feedback.isDebugEnabled(kModule))
      {
        feedback.debug(kModule, "Received null object from Correlation header");
      }
    }

    return map;
  }


  /**
   * serialize the SharedCrossProcessData member fields for correlation; clear the caches upon completion.
   *
   * @param s an instance of ByteArrayOutputStream to capture the output buffer.
   */
  private void writeStream(final java.io.ByteArrayOutputStream s)
  {
    try
    {
      SharedCrossProcessData.SerializableSharedCrossProcessData serObj = cache.getOutgoingSerializableInstance();
      // With no optional parameters nothing is written, and base64EncodeBytes then returns
      // kNoOptionalParams for the empty stream.
      if (serObj.optionalParams.size() != 0) // check if there is anything to send - otherwise ignore this
      {
        byte[] b = SerializationUtils.serializableObjectToByteArray(serObj.optionalParams);
        s.write(b);
      }
    }
    catch (IOException ioe)
    {
    }
    finally
    {
      // This is called in a finally, because serialization might fail, but we still want to clean up the cache.
      cache.doPostCrossProcessCleanup();
    }
  }

  /**
   * encode raw, java-serialized bytes into a base-64 string, compressing them when large.
   *
   * @param s a ByteArrayOutputStream instance to encode.
   * @return a String with base-64 encoding.
   */
  private String base64EncodeBytes(final java.io.ByteArrayOutputStream s)
  {
    byte[] b = s.toByteArray ();
    int options = Base64.NO_OPTIONS;
    String result;
    
    if ( b.length == 0 )
    {
      return kNoOptionalParams;
    }
    
    // b.length = length of bytes
    // 4*(b.length/3) = length of characters
    
    int strlen = (4 * b.length / 3);
    
    // strlen estimates the encoded length at four characters per three bytes. With the default
    // threshold of 1024, 768 bytes give exactly 1024 and stay uncompressed, while 900 bytes give
    // 1200 and use the configured compression.
    if (strlen > sCompressMinLimitCrossProcessDataProperty.getIntValue())
    {
      // With the property set to none, this option is Base64.NO_OPTIONS, so crossing the threshold
      // changes only the debug message.
      options = sCompressCrossProcessDataProperty.getBase64Options();
      
      if (fIsDebugEnabled) {
        getAgentLogger().debug (kModule,"Initial optional parameter encoding size is " + strlen + ", invoking compression.");
      }
    }
    
    result = Base64.encodeBytes(b,options);    

    // The limit applies to the final, possibly compressed text. With the default of 2048, a
    // 2100-character result is replaced by kCrossProcessDataTooLong, which the receiver's
    // resolveOptionalParams logs and skips.
    if (result.length () > sCorrelationIdMaxLimitCrossProcessDataProperty.getIntValue ()) 
    {
      if (fIsDebugEnabled) {
        getAgentLogger().debug (kModule,"Final optional parameter encoding size is " + result.length () + ". Over allowed limit, dropping it.");
      }
      return kCrossProcessDataTooLong;
    }

    
    return result;
  }

  public String getCorrelationId()
  {
    // The current propagation flag is refreshed from the tracer before serializing, so the string
    // carries 1 or 0 for the current trace and not the incoming value.
    cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
    ByteArrayOutputStream stream = new ByteArrayOutputStream ();
    // writeStream always runs the cache's post-cross-process cleanup, so each outgoing builder
    // here has that side effect on the shared cache.
    writeStream (stream);
    String params = base64EncodeBytes(stream);
    // Puts the key and '=' before six fixed fields plus the optional field, giving seven
    // comma-separated values after the key; the header variants below leave out the key.
    String result = new StringBuffer().append(CORRELATION_ID_KEY).append("=").append(getCurrentFixedParams()).append(sequenceSeparator).append(params).toString ();
    return result ;
  }

  public String toString()
  {
    // A string conversion therefore runs the same serialization and cache updates as
    // getCorrelationId.
    return getCorrelationId();
  }

  public String getOutgoingCorrelationIdStrippedForHeader()
  {
    cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);

    ByteArrayOutputStream stream = new ByteArrayOutputStream ();
    writeStream (stream);
    String params = base64EncodeBytes(stream);

    // The count is incremented after the parameters are written. Only when this returns zero does
    // the string take getOutGoingFixedParams; otherwise it takes getCurrentOutGoingFixedParams.
    int correlationCount = cache.incrementCorrelationCount();

    String result = null;
    if ( correlationCount == 0 )
    {
      result = new StringBuffer().append( getOutGoingFixedParams() ).append(sequenceSeparator).append(params).toString();
    }
    else
    {
      result = new StringBuffer().append( getCurrentOutGoingFixedParams() ).append(sequenceSeparator).append(params).toString();
    }

    return result;
  }

  public String getCurrentOutgoingCorrelationIdStrippedForHeader()
  {
    // Unlike the method above, this leaves the correlation count unchanged and always uses
    // getCurrentOutGoingFixedParams.
    cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);

    ByteArrayOutputStream stream = new ByteArrayOutputStream ();
    writeStream (stream);
    String params = base64EncodeBytes(stream);

    String result = null;
    result = new StringBuffer().append( getCurrentOutGoingFixedParams() ).append(sequenceSeparator).append(params).toString();

    return result;
  }
  
  /**
   * Maximum length of the encoded optional parameters, default 2048, read by base64EncodeBytes.
   */
  private final class CorrelationIdMaxLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty 
  {
    private CorrelationIdMaxLimitCrossProcessDataProperty(IAgent agent)
    {
      super(kCorrelationIdMaxLimitCrossProcessData, // name of property
              new Integer(kDefaultCorrelationIdMaxLimit), // initial value
              agent.IAgent_getModuleFeedback (), 
              agent.IAgent_getModule (), 
              agent.IAgent_getStringLocalizer ()); 
    }
    public int getIntValue() { return ((Integer)getValue()).intValue();}

  }  
  /**
   * Encoded-length threshold above which compression is applied, default 1024.
   */
  private final class CompressMinLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty 
  {
    private CompressMinLimitCrossProcessDataProperty(IAgent agent)
    {
      super(kCompressMinLimitCrossProcessData, // name of property
              new Integer(kDefaultCompressMinLimit), // initial value
              agent.IAgent_getModuleFeedback (), 
              agent.IAgent_getModule (), 
              agent.IAgent_getStringLocalizer ()); 
    }
    public int getIntValue() { return ((Integer)getValue()).intValue();}

  }
  
  private final class CompressCrossProcessDataProperty extends EnumConfigurationProperty 
  {
    /**
     * Starts as LZMA to match the initial index 0, the lzma entry, so getBase64Options agrees with
     * the default before any set call.
     */
    int fBase64Options = Base64.LZMA;
    private CompressCrossProcessDataProperty (IAgent agent)
    {
      // The value is an index into the names array: 0 is lzma, 1 is gzip and 2 is none, the same
      // order set maps.
      super(kCompressCrossProcessData,
              new Integer(0),
              new String[] { kCompressCrossProcessDataLzma, kCompressCrossProcessDataGzip, kCompressCrossProcessDataNone },
              agent.IAgent_getModuleFeedback (), 
              agent.IAgent_getModule (), 
              agent.IAgent_getStringLocalizer ()); 
    }

    public int getBase64Options()
    {
      return fBase64Options;
    }

    // maps the selected compression (lzma, gzip, none) to Base64 option flags
    public void set(Object newValue)
    {
      // Any index other than 0 or 1, including 2, falls back to no compression.
      int value = ((Integer)newValue).intValue ();
      if (value == 0) fBase64Options = Base64.LZMA;
      else if (value == 1) fBase64Options = Base64.GZIP;
      else fBase64Options = Base64.NO_OPTIONS;
    }
  }



}
