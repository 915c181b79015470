/*
 * Traces HTTP servlet calls as frontend components. For each InvocationData it attaches a lazy map
 * of request values, built from the first invocation argument. From that map it derives blame keys
 * and metric names of the form Frontends|Apps|app|URLs|url, using the application name, a URL
 * optionally rewritten by URL-group rules, and an optional synthetic-transaction node.
 * initializeParameterLoader registers hot configuration properties that feed a shared
 * LoaderContext and the static synthetic settings, and a configuration listener rebuilds the
 * URL-group rules when any urlgroup property changes. startTrace and finishTrace work as a pair on
 * the per-thread transaction cache, and helper failures are counted in static counters so that 100
 * failures in a row make a lookup switch to a fixed fallback.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.MetricPathUtils;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.filter.FilterEncodeHelper;
import com.dorratra.introscope.agent.trace.IEnhancedInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringListConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class HttpServletTracer extends FrontendTracer
  implements IEnhancedInvocationDataParameterCallback
{
	private static final Object kNoBizTrx = new Object();
	/**
	 * Answers lazy-map lookups for one request. It resolves Normalized URL and Application Name
	 * itself and hands every other key to the servlet helper. The fields are volatile, and reset
	 * can point the same provider at another request.
	 */
	private static final class HttpServletTracerLazyMapProvider implements LazyMap.ILazyMapProvider
	{
		private volatile Object servlet, request;
		private volatile InvocationData data;
		private volatile IAgent agent;
		private volatile Map cacheParameterMap;
		private volatile IServletRequestHelper helper;
		private volatile String charEncoding; 
		private volatile LoaderContext context;

		/**
		 * Read once in the constructor from the agent given then; reset does not refresh it.
		 */
		private TransactionTraceController ttc;

		private HttpServletTracerLazyMapProvider(Object servlet, InvocationData data, IAgent agent, Map cacheParameterMap, IServletRequestHelper helper, String charEncoding, LoaderContext context, Object request)
		{
			this.servlet = servlet;
			this.data = data;
			this.agent = agent;
			this.cacheParameterMap = cacheParameterMap;
			this.helper = helper;
			this.charEncoding = charEncoding;
			this.context = context;
			this.request = request;
			this.ttc = this.agent.IAgent_getTransactionTraceController();
		}

		/**
		 * Writes only when the static debug flag is on, and then at debug level rather than warn
		 * level. TraceLogConfigurationProperty keeps that flag in step with trace logging.
		 */
		public void warn(String message)
		{
			if (fIsDebugEnabled)
			{
				agent.IAgent_getModuleFeedback().debug(message);
			}
		}

		public Set getKeySet()
		{
			return helper.getKeySet();
		}

		/**
		 * Keys are compared with equals, so a null key throws here. Session ID is hidden (returned
		 * as null) while the transaction trace controller has session-id propagation disabled. All
		 * other keys reach helper.get together with the shared parameter cache and the loader
		 * context.
		 */
		public Object get(Object key)
		{
			if (key.equals("Normalized URL"))
			{
				return getNormalizedURL(agent, cacheParameterMap, helper, request, data, charEncoding);
			}

			if (key.equals("Application Name"))
			{
				return getServletContextName(agent, helper, request, servlet);
			}
			if (key.equals("Session ID") && !ttc.isSessionIdPropagationEnabled())
			{
				return null;
			}
			return helper.get(request, servlet, cacheParameterMap, context, key);
		}

		/**
		 * Points the provider at another request and empties the shared parameter cache, so that
		 * getNormalizedURL does not reuse query parameters from the previous request. The cache
		 * map instance and ttc are kept.
		 */
		void reset(Object servlet, InvocationData data, IAgent agent, IServletRequestHelper helper, String charEncoding, LoaderContext context, 
				Object request)
		{
			this.servlet = servlet;
			this.data = data;
			this.agent = agent;
			this.helper = helper;
			this.charEncoding = charEncoding;
			this.context = context;
			this.request = request;
			this.cacheParameterMap.clear();
		}
	}

  /**
   * Lazy parameter map for one request. Each accessor fetches its value from the helper on first
   * use and remembers it in a field. For URL, HTTP Method and Server Name it also puts the value
   * into the map, so those values show up among the trace parameters.
   */
  public static class HttpServletLazyMap extends LazyMap
  {
    final IServletRequestHelper helper;
    final Object request;
    final Object servlet;
    final IAgent agent;
    /**
     * Cache fields for the accessors below. A null result from the helper is not remembered, so
     * that value is fetched again on every call.
     */
    Object requestURI;
    Object httpMethod;
    Object serverName;
    Object serverPortAsInteger;
    Object servletContext;

    public HttpServletLazyMap(IAgent agent, IServletRequestHelper helper, Object request, Object servlet, LazyMap.ILazyMapProvider provider, HashMap hashMap, Set accessoryKeys)
    {
      super(provider, hashMap, accessoryKeys, false);

      this.agent = agent;
      this.helper = helper;
      this.request = request;
      this.servlet = servlet;
    }

    Object getRequestURI()
    {
      if (this.requestURI == null)
      {
        this.requestURI = this.helper.getRequestURI(this.request);
        put("URL", this.requestURI);
      }
      return this.requestURI;
    }

    Object getMethod()
    {
      if (this.httpMethod == null)
      {
        this.httpMethod = this.helper.getMethod(this.request);
        put("HTTP Method", this.httpMethod);
      }
      return this.httpMethod;
    }

    Object getServerName()
    {
      if (this.serverName == null)
      {
        this.serverName = this.helper.getServerName(this.request);
        put("Server Name", this.serverName);
      }
      return this.serverName;
    }

    /**
     * Unlike the other accessors, this one does not put the port into the map; getBlameKey uses it
     * only as part of the blame key.
     */
    Object getServerPortAsInteger()
    {
      if (this.serverPortAsInteger == null)
      {
        this.serverPortAsInteger = this.helper.getServerPortAsInteger(this.request);
      }
      return this.serverPortAsInteger;
    }

    /**
     * Application Name is the key the provider resolves through getServletContextName: an empty
     * name becomes rootContext and a failure gives UnknownApp.
     */
    Object getServletContext()
    {
      if (this.servletContext == null)
      {
        this.servletContext = get("Application Name");
      }
      return this.servletContext;
    }

    /**
     * Returns a node path for synthetic traffic, or else the non-synthetic node name. Configured
     * header names are tried in list order and the first one with a non-empty value wins. Example:
     * node Synthetic Users, user header value u1 and a custom header value Checkout give Synthetic
     * Users|u1|Checkout, assuming path conversion leaves them unchanged.
     */
    Object getSyntheticTransactionName()
    {
      // With no synthetic header list configured at all, the result is null, not the non-synthetic
      // node name.
      if(sSyntheticHeaderParameterNames == null) return null;
      StringBuffer sb = null;
      for(Iterator i = sSyntheticHeaderParameterNames.iterator(); i.hasNext();)
      {
        String syntheticParameterName = (String)i.next();
        if(syntheticParameterName == null) continue;
        String syntheticTransactionName = (String)get(syntheticParameterName);
        if(StringUtils.isEmpty(syntheticTransactionName)) continue;
        // x-wtg-info values are split into fields; lisaframeid maps to one fixed name whatever its
        // value; any other header value is turned into a valid metric path as a whole.
        if ("httprequest.header.x-wtg-info".equals(syntheticParameterName))
        {
          syntheticTransactionName =  getSyntheticTransactionNameFromWTGInfo(syntheticTransactionName);
        } else if ("httprequest.header.lisaframeid".equals(syntheticParameterName)) {
          syntheticTransactionName = "CA LISA";
        } else {
          syntheticTransactionName =  MetricPathUtils.convertToValidMetricPath(syntheticTransactionName);
        }
        sb = new StringBuffer();
        sb.append(sSyntheticNodeName);
        String syntheticUserName = (String)get(sSyntheticUserParameterName);
        // The user segment is added only when the configured user header has a non-empty value.
        if(!StringUtils.isEmpty(syntheticUserName)) sb.append("|"+ MetricPathUtils.convertToValidMetricPath(syntheticUserName));
        sb.append("|"+syntheticTransactionName);
        break;
      }
      if(sb != null) return sb.toString();
      // No header matched, so this is treated as real-user traffic: return the non-synthetic node
      // name, or null if that name is empty.
      if(StringUtils.isEmpty(sNonSyntheticNodeName)) return null;
      return sNonSyntheticNodeName;
    }
    /**
     * Parses &-separated name=value fields, trims each one, and orders them as
     * ip|group|script|request, with defaults for missing fields. Example:
     * name=Login&group=G1&request_id=R7 gives the ipaddress default followed by |G1|Login|R7. A
     * repeated field keeps its last value, and unknown fields are ignored.
     */
    private String getSyntheticTransactionNameFromWTGInfo(String wtgInfo)
    {
      StringTokenizer st = new StringTokenizer(wtgInfo, "&");
      String requestId = "Action";
      String ipAddress = "0.0.0.0";
      String scriptName = "unknownScript";
      String scriptGroup = "unknownGroup";

      while (st.hasMoreTokens()) {
        String currentInfo = st.nextToken().trim();

        if (currentInfo.startsWith("request_id=")) {
          // indexOf finds the = that ends the prefix, so a value that itself contains = is kept
          // whole.
          int tempint = currentInfo.indexOf("=");
          requestId = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
        if (currentInfo.startsWith("ipaddress=")) {
          int tempint = currentInfo.indexOf("=");
          ipAddress = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
        if (currentInfo.startsWith("name=")) {
          int tempint = currentInfo.indexOf("=");
          scriptName = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
        if (currentInfo.startsWith("group=")) {
          int tempint = currentInfo.indexOf("=");
          scriptGroup = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
      }
      return ipAddress + "|" + scriptGroup + "|" + scriptName + "|" + requestId;
    }
    /**
     * Copies every provider key and additional key whose value is a String into target. Fetching
     * each value through get may call the helper; null and non-String values are dropped.
     */
    private void putAllParameters(Map target)
    {
    	for(Iterator i = getProviderKeys().iterator(); i.hasNext();)
    	{
    		Object key = i.next();
    		Object value = get(key);
    		if(value != null && value instanceof String) target.put(key, value);
    	}
    	for(Iterator i = getAdditionalKeys().iterator(); i.hasNext();)
    	{
    		Object key = i.next();
    		Object value = get(key);
    		if(value != null && value instanceof String) target.put(key, value);
    	}
    }
  }
	/**
	 * Bound to the agent's log4j logger property. set ignores the new value and re-reads whether
	 * trace output is enabled, then stores the result in the static debug flag used by the
	 * lazy-map provider.
	 */
	public static final class TraceLogConfigurationProperty extends StringSetConfigurationProperty
	{
		private final IAgent agent;
		private TraceLogConfigurationProperty(String name, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer, IAgent agent)
		{
			super(name, descriptionKey, feedback, module, localizer);
			this.agent = agent;
		}
		public final void set(Object value)
		{
			fIsDebugEnabled = agent.IAgent_getModuleFeedback().isTraceEnabled();
		}
		
	}
  private static final Module kModule = new Module("HttpServletTracerHC");
  protected static final String kHttpServletTracerLoaderContext = "HttpServletTracerHC";
  /**
   * When false, start and finish skip the frontend (super) tracing, and getBlameKey falls back to
   * getComponentName.
   */
  private boolean fDoAppNaming;
  private String fCharEncoding;       
  /**
   * Static, and overwritten by every tracer constructed; the URL configuration listener reads it
   * for its log messages.
   */
  private static IAgent fAgent;

  /**
   * With traceDeepCalls off, only servlet nesting up to traceDeepCount levels is traced, counted
   * in the thread's transaction cache.
   */
  private boolean traceDeepCalls;
  private int traceDeepCount;

  /**
   * Static and volatile because hot configuration callbacks replace these values while request
   * threads read them. Header names are stored with the httprequest.header. prefix, the same key
   * form used for lazy-map lookups.
   */
  private static volatile List sSyntheticHeaderParameterNames;
  private static volatile String sSyntheticUserParameterName;
  private static volatile String sSyntheticNodeName;
  private static volatile String sNonSyntheticNodeName;

  static final String kServletContextInterfaceName = "javax.servlet.ServletContext";   
  static final String kServletInterfaceName = "javax.servlet.Servlet";

  private static final String kLogConfigPropertyName = "log4j.logger.IntroscopeAgent";

  /**
   * Gates HttpServletTracerLazyMapProvider.warn; only TraceLogConfigurationProperty.set assigns
   * it.
   */
  static volatile boolean fIsDebugEnabled = false; 

  private static final String kURLsNodeString = "|URLs|"; 
   
  private static final String kURLGroupPrefix = "introscope.agent.urlgroup"; 
  private static final String kURLGroupKeysKey = kURLGroupPrefix + ".keys"; 
  private static final String kURLGroupKeyPrefix = kURLGroupPrefix + ".group."; 
  private static final String kURLGroupPathPrefixSuffix =".pathprefix"; 
  private static final String kURLGroupFormatSuffix = ".format"; 
  
  public static final String kCharEncodingPropKey = "introscope.agent.charEncoding"; 
  protected static final String kTraceParamKey = "introscope.agent.HttpServletTracer.transactionTraceParameters";    
  private static final String kNormalizedURLKey = "introscope.agent.HttpServletTracer.normalizedURL";            
  private static final String kTraceDeepCalls = "introscope.agent.HttpServletTracer.traceDeepCalls";              
  private static final String kTraceDeepCount = "introscope.agent.HttpServletTracer.traceDeepCount";              
  private static final int kDefaultTraceDeepCount = 5;  
  
  /**
   * The last properties seen; each change notification is compared against them to detect
   * URL-group edits.
   */
  private static IndexedProperties fProps;
  /**
   * Guards the one-time URL-group build in the constructor; initializeURLGroups sets it even when
   * the build fails.
   */
  private static volatile boolean sUrlGroupsInitialized = false;
  /**
   * Holds the current URL-group rules. It is replaced as a whole on each rebuild, never edited in
   * place, so readers see either the old rules or the new ones.
   */
  private static volatile URLGroupRuleContainer sRuleContainer = null;
  private static URLConfigurationListener sConfigListener;  
  private static String kAgentSyntheticTransactionTracerSyntheticNodeNameDefaultValue = "Synthetic Users";  
  private static String kAgentSyntheticTransactionTracerNonSyntheticNodeNameDefaultValue = "Real Users";
  /**
   * Each counter counts failures in a row: a success resets it to 0, and reaching the threshold of
   * 100 sets the matching give-up flag, after which the fallback value is used.
   */
  private static int sCompNameErrorCount = 0;
  private static final int sCompNameConsecutiveErrorThreshold = 100;
  private static boolean sHaveGivenUpGettingCompName = false;
  private static int sNormalizationErrorCount = 0;
  private static final int sConsecutiveErrorThreshold = 100;
  private static boolean sHaveGivenUpGettingComponents = false;
  private static int sGetURLErrorCount = 0;
  private static final int sGetURLConsecutiveErrorThreshold = 100;
  private static boolean sHaveGivenUpGettingURL = false;

  /**
   * Registers hot configuration properties whose set callbacks push values into the LoaderContext
   * named HttpServletTracerHC, or into the static synthetic-naming fields.
   */
  public static void initializeParameterLoader(final IAgent agent)
  {	  
    final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
    IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
    ConfigurationManager cm = agent.IAgent_getConfigurationManager();
    
    ConfigurationProperty charEncoding = new ConfigurationProperty(kCharEncodingPropKey, null, null, null, false, true, feedback, kModule, localizer); 
    cm.add(charEncoding);
    // Pushes the character encoding value as it stands at registration time.
    LoaderContext.setCharEncoding(feedback, kHttpServletTracerLoaderContext, (String)charEncoding.getValue());

    // Merges the values of all member properties into one header list: collection values are added
    // element by element, other values by toString, and nulls are skipped. Because the synthetic
    // header names and the synthetic user name are also members, those headers are loaded directly
    // together with the configured ones.
    ConfigurationPropertySet directLoadHeaderParamsSet = new ConfigurationPropertySet()
    {
      public final void set()
      {
        List headerParamNames = new ArrayList();
        for (Iterator i = iterator(); i.hasNext(); )
        {
          ConfigurationProperty cp = (ConfigurationProperty)i.next();
          Object value = cp.getValue();
          if (value == null) continue;		  
          
          if (value instanceof Collection) {
        	  headerParamNames.addAll((Collection)value);
          } else {
        	  headerParamNames.add(value.toString());
          }          
        }
        LoaderContext.setDirectLoadHeaderParams(feedback, kHttpServletTracerLoaderContext, (String[])headerParamNames.toArray(new String[0]));
      }
    };
    directLoadHeaderParamsSet.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.headers", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer));  
    // Each of these set callbacks turns the whole set into an array and replaces the matching
    // direct-load list in the shared context.
    cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.parameters", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer)  
      {
        public final void set(Object value)
        {
          LoaderContext.setDirectLoadRequestParams(
        		  getFeedback(), 
        		  kHttpServletTracerLoaderContext, 
        		  (String[])((Set)value).toArray(new String[0]));
        }
      });
    cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.attributes", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer)  
      {
        public final void set(Object value)
        {
          LoaderContext.setDirectLoadRequestAttributes(
        		  getFeedback(), 
        		  kHttpServletTracerLoaderContext, 
        		  (String[])((Set)value).toArray(new String[0]));
        }
      });
    cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httpsession.attributes", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer)  
      {
        public final void set(Object value)
        {
          LoaderContext.setDirectLoadSessionAttributes(
        		  getFeedback(), 
        		  kHttpServletTracerLoaderContext, 
        		  (String[])((Set)value).toArray(new String[0]));
        }
      });
      
    // Method and key are grouped in one set so both current values are passed together in a single
    // setDirectLoadUserId call.
    ConfigurationPropertySet userIdMethodKeySet = new ConfigurationPropertySet()
    {
      public final void set()
      {
    	  LoaderContext.setDirectLoadUserId(
    			  feedback, 
    			  kHttpServletTracerLoaderContext, 
        		(String)getConfigurationProperty("introscope.agent.transactiontracer.userid.method").getValue(), 
        		(String)getConfigurationProperty("introscope.agent.transactiontracer.userid.key").getValue());  
      }
    };
    userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.method", null, "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer));  
    userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.key", null, "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer));  
    cm.add(userIdMethodKeySet, true);
      
    // Stores the configured names with the header prefix, so x-test becomes
    // httprequest.header.x-test. A null list leaves the static null, which makes
    // getSyntheticTransactionName return null.
    directLoadHeaderParamsSet.add(new StringListConfigurationProperty("introscope.agent.synthetic.header.names", null, null, null, true, true, feedback, kModule, localizer)
      {
        public final void set(Object value)
        {
          List paramNames = null;
          if(value != null)
          {
            paramNames = new ArrayList();
            for(Iterator i = ((List)value).iterator(); i.hasNext();)
            {
              paramNames.add("httprequest.header."+ i.next());
            }
          }
          sSyntheticHeaderParameterNames = paramNames;
        }
      });
    directLoadHeaderParamsSet.add(new ConfigurationProperty("introscope.agent.synthetic.user.name", null, null, null, true, true, feedback, kModule, localizer)
      {
        public final void set(Object value)
        {
          sSyntheticUserParameterName = "httprequest.header."+ value;
        }
      });
    // validate accepts only valid metric paths, so a node name can be placed directly into metric
    // names.
    cm.add(new ConfigurationProperty("introscope.agent.synthetic.node.name", kAgentSyntheticTransactionTracerSyntheticNodeNameDefaultValue, null, null, true, true, feedback, kModule, localizer)
      {
        public final boolean validate(Object value)
        {
          String path = (String)value;
          return MetricPathUtils.isValidMetricPath(path);
        }

        public final void set(Object value)
        {
          sSyntheticNodeName = (String)value;
        }
      });
    cm.add(new ConfigurationProperty("introscope.agent.non.synthetic.node.name", kAgentSyntheticTransactionTracerNonSyntheticNodeNameDefaultValue, null, null, true, true, feedback, kModule, localizer)
      {
        public final boolean validate(Object value)
        {
          String path = (String)value;
          return MetricPathUtils.isValidMetricPath(path);
        }

        public final void set(Object value)
        {
          sNonSyntheticNodeName = (String)value;
        }
      });
      
    // add a log4j listener to manage logging of this tracer.
    cm.add(new TraceLogConfigurationProperty(kLogConfigPropertyName, null, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer(), agent));
    
    // Registered last, after all its members have been added, including the two synthetic ones.
    cm.add(directLoadHeaderParamsSet, true);
  }
  
  /**
   * Sets the naming mode from introscope.agent.blame.type: naming stays on when the property is
   * unset, stays on only for the value boundary when it is set, and is turned off by any
   * exception. Each construction also registers a new URL configuration listener, while the URL
   * groups are built only once.
   */
  public HttpServletTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);   
    
    fAgent = agent;
    fProps = agent.IAgent_getIndexedProperties();
    fDoAppNaming = true;
    try
    {
      String blameType = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.blame.type"); 
      if(blameType != null)
      {
        fDoAppNaming = blameType.equals("boundary"); 
      }
      fCharEncoding = agent.IAgent_getIndexedProperties().getProperty(kCharEncodingPropKey); 
    }
    catch (Exception e)
    {
      getModuleFeedback().debug(e);
      fDoAppNaming = false;
    }
    sConfigListener = new URLConfigurationListener(agent.IAgent_getModuleFeedback()); 
    agent.addConfigurationListener(sConfigListener);
    
    if (!sUrlGroupsInitialized) {
    	initializeURLGroups(agent);
    	sUrlGroupsInitialized = true;
    }
    this.traceDeepCalls = getIndexedProperties().getBooleanProperty(kTraceDeepCalls, true);
    this.traceDeepCount = getIndexedProperties().getIntProperty(kTraceDeepCount, kDefaultTraceDeepCount);
    // A non-positive depth limit falls back to the default of 5.
    if(traceDeepCount <= 0)
      traceDeepCount = kDefaultTraceDeepCount;
  }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;   
	}
	/**
	 * Marks the thread as inside servlet tracing and installs the lazy parameter map, with this
	 * tracer as the parameter callback. With traceDeepCalls off, each start increments the
	 * thread's stack depth, and any level deeper than traceDeepCount returns early. For example,
	 * with a count of 5, the sixth nested servlet sees depth 6 and is not traced.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		VirtualStack.TransactionCache tc = VirtualStack.getTransactionCache();
		if (!tc.isDownstreamServletTracing()) return;

		Object invocationObject = data.getInvocationObject();
		// Null targets and configured skip classes are marked as skipped, so finishTrace also
		// returns early without changing the depth.
		if(invocationObject == null || getClassesToSkip().contains(invocationObject.getClass().getName()))
		{
			setSkippedClass();
			return;
		}
		if (!traceDeepCalls)
		{
			tc.incrementStackDepth();
			if (tc.getStackDepthValue() > traceDeepCount)
			{
				return;
			}
		}
		setServletSupport(fCharEncoding, getAgent(), data);
		tc.setServletTracingInProgress();   

		ComponentTracer ct = getComponentTracer();
		if (ct != null) ct.setInURLTracingContext();

		// This tracer supplies the request values when the trace parameters are collected.
		data.setParameterCallback(this);

		if (fDoAppNaming)
		{
			super.ITracer_startTrace(tracerIndex, data);
		}
	}
	
/**
 * Builds the request support once per InvocationData. The first invocation argument is taken as
 * the request, the helper is chosen by the request's class loader, and one parameter cache map is
 * shared by the provider and the data. Does nothing when support already exists, when there are no
 * arguments, or when the first argument is null.
 */
public static void setServletSupport(String charEncoding, IAgent agent, InvocationData data)
	{
		if(data.hasServletSupport()) return;
		if(data.getInvocationParameterCount() <= 0) return;
		
		Object request = data.getInvocationParameterAsObject(0);
		if(request == null) return;
   
		Object servlet = data.getInvocationObject();
		IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
		LoaderContext context = LoaderContext.getContext(kHttpServletTracerLoaderContext);
		Map cacheParameterMap = new HashMap();
		HashMap supportMap = new HashMap();
		LazyMap.ILazyMapProvider provider = new HttpServletTracerLazyMapProvider(servlet, data, agent, cacheParameterMap, helper, charEncoding, context, request);
		LazyMap map = new HttpServletLazyMap(agent, helper, request, servlet, provider, supportMap, context.getAccessoryKeys());
		data.setServletSupport(request, servlet, helper, context, cacheParameterMap, provider, map);
	}

	protected long getFilterEnablerBit()
	{
		return FilterEncodeHelper.sServletFilterEnablerBit;
	}

	/**
	 * Builds an array key: application context and server port, then, in this order, whichever of
	 * normalized URL, business transaction and synthetic name are present. Example: URL /cart, no
	 * business transaction and synthetic name Real Users give an array of length 4, [ctx, port,
	 * /cart, Real Users]. With naming off, after giving up, or with no arguments, the component
	 * name string is used instead.
	 */
	protected Object getBlameKey(InvocationData data)
	{
		final Object kStandardBlameKey = "Standard BlameKey";

		Object result = kStandardBlameKey;

		if (fDoAppNaming && !sHaveGivenUpGettingCompName && data.getInvocationParameterCount() > 0)
		{
			if(!data.hasServletSupport()) setServletSupport(fCharEncoding, getAgent(), data);
			InvocationData.ServletSupportClass s = data.getServletSupport();

			// Stores the support in the thread's transaction cache; a business transaction found
			// in the data is also recorded there.
			data.setServletSupportInTransactionCache(s);

			HttpServletLazyMap map = (HttpServletLazyMap)s.servletParametersMap;
			Object bixTrxKey = data.get("BusinessTrxData"); 
			if(bixTrxKey != null) VirtualStack.getTransactionCache().setBizTrx((IBizTrx)bixTrxKey);

			Object requestURI = null;
			// The normalized URL joins the key only when non-default rules exist; otherwise the
			// URL is not part of the key.
			if(sRuleContainer != null && sRuleContainer.isNotDefault())
			{
				requestURI = map.get("Normalized URL"); 
			}
			Object serverPortAsInteger = map.getServerPortAsInteger();
			Object servletContext = map.getServletContext();
			Object synthTrxKey = map.getSyntheticTransactionName();

			// The size of the key array will be 2 + (the number
			// of non-null objects between requestURI and synthTrxKey).
			int bpckLen = 2;
			int requestURIIndex = -1;
			int bizTrxKeyIndex = -1;
			int synthTrxKeyIndex = -1;

			if(requestURI != null)
				requestURIIndex = bpckLen++;
			if(bixTrxKey != null)
				bizTrxKeyIndex = bpckLen++;
			if(synthTrxKey != null)
				synthTrxKeyIndex = bpckLen++;

			Object[] blameComponentKey = (Object[])Array.newInstance(Object.class, bpckLen);

			blameComponentKey[0] = servletContext;
			blameComponentKey[1] = serverPortAsInteger;

			// Assigned indexes start at 2, so a value above 0 means the slot was assigned; -1
			// marks a part that is absent.
			if(requestURIIndex > 0)
				blameComponentKey[requestURIIndex] = requestURI;
			if(bizTrxKeyIndex > 0)
				blameComponentKey[bizTrxKeyIndex] = bixTrxKey;
			if(synthTrxKeyIndex > 0)
				blameComponentKey[synthTrxKeyIndex] = synthTrxKey;

			ABlameComponent key = ABlameComponent.getArrayInstance(blameComponentKey);
			result = key;
		}
		else
		{
			result = getComponentName(data);
		}

		return result;
	}

	/**
	 * Mirrors startTrace: skipped classes return before the depth changes. With deep calls off,
	 * the depth is decremented and levels at or beyond traceDeepCount return, so a level skipped
	 * at start is skipped again (depth 6 with a count of 5 drops to 5). The finally block clears
	 * the URL-tracing context and the in-progress flag even if the frontend finish throws.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		VirtualStack.TransactionCache tc = VirtualStack.getTransactionCache();
		if (!tc.isDownstreamServletTracing() || isSkippedClass()) return;

		if (!traceDeepCalls)
		{ 
			tc.decrementStackDepth();
			if (tc.getStackDepthValue() >= traceDeepCount)
			{
				return;
			}
		}

		try
		{
			if (fDoAppNaming)
			{
				super.ITracer_finishTrace(tracerIndex, data);
			}
		}
		finally
		{   

			ComponentTracer ct = getComponentTracer();
			if (ct != null) ct.clearInURLTracingContext();

			tc.clearServletTracingInProgress();   
		}
	}

  protected boolean isServletTracingInProgress()
  {
    return VirtualStack.getTransactionCache().isServletTracingInProgress();
  }

  /**
   * Builds Frontends|Apps|app[|synthetic]|URLs|url. Example: app shop, no synthetic name and URL
   * /cart give Frontends|Apps|shop|URLs|/cart. Errors are logged and counted, and any null result
   * falls back to formatParameterizedName. The result is interned so equal names share one
   * instance.
   */
  protected String getComponentName(InvocationData data)
  {
    String result = null;
    if (fDoAppNaming && !sHaveGivenUpGettingCompName)
    {
      if(!data.hasServletSupport()) setServletSupport(fCharEncoding, getAgent(), data);
      InvocationData.ServletSupportClass s = data.getServletSupport();
      Object request = s.request;
      if (request != null)
      {
        try
        {
          HttpServletLazyMap map = (HttpServletLazyMap)s.servletParametersMap;
          String url = (String)map.get("Normalized URL"); 
          String appName = (String)map.get("Application Name"); 

          Object synthTrxName = map.getSyntheticTransactionName();
          StringBuffer sb = new StringBuffer();
          sb.append("Frontends|Apps|"); 
          sb.append(appName);
          if(synthTrxName != null)
          {
        	sb.append("|"); 
            sb.append(synthTrxName);
          }
          sb.append("|URLs|"); 
          sb.append(url);
          result = sb.toString();
          sCompNameErrorCount = 0;
        }
        catch (ThreadDeath td)
        {
          // ThreadDeath is rethrown so the Throwable handler below does not swallow a thread stop.
          throw td;
        } 
        catch (Throwable t)
        {
          try
          {
            getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t); 
            getModuleFeedback().verbose(t);
          }
          catch (ThreadDeath td)
          {
            throw td;
          } 
          catch (Throwable t2)
          {
            // swallow this exception. There's basically nothing we can do
          }

          if (++sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold)
          {
            sHaveGivenUpGettingCompName = true;
          }
        }
      }
    }
    if (result == null)
    {
      result = formatParameterizedName(data);
    }
    return result.intern();
  }
  /**
   * Computes the URL once per invocation and caches it in the data under the normalizedURL key.
   * With no rules the raw request URI is used; otherwise the first matching rule's result is used,
   * or the raw URI when no rule matches or normalization fails. Colons are replaced by % after
   * caching, so each call turns /a:b into /a%b while the cached value keeps its colons.
   */
  private static String getNormalizedURL(IAgent agent, Map parameterMap, IServletRequestHelper helper, Object request, InvocationData data, String charEncoding)      
  {
	String result = (String)data.get(kNormalizedURLKey);   
    if (result == null)
    {
      if (!sHaveGivenUpGettingComponents)
      {
        if (sRuleContainer == null || sRuleContainer.size() == 0)
        {
          result = getURL(agent, helper, request);
        }
        else
        {
          try
          {
            if (sRuleContainer.hasQueryParams())
            {
              // Query parameters are loaded into the shared cache only when some rule uses them
              // and the cache is still empty, so each request reads them at most once.
              if (parameterMap.isEmpty())
              {
                parameterMap.putAll(helper.getParameterMap(request, charEncoding));   				
              }
            }

            URLComponents comps = new URLComponents(helper.getProtocol(request), helper.getServerName(request), helper.getServerPort(request), helper.getRequestURI(request), parameterMap);
            sNormalizationErrorCount = 0;
            sHaveGivenUpGettingComponents = false;
            result = sRuleContainer.matchFirstRule(comps);
            if (result == null) result = getURL(agent, helper, request);
          }
          catch (Exception e)
          {
            // Once the give-up flag is set, later calls take the else branch and go straight to
            // getURL.
            if (++sNormalizationErrorCount >= sConsecutiveErrorThreshold)
            {
              sHaveGivenUpGettingComponents = true;
            }
            result = getURL(agent, helper, request);
          }
        }
      }
      else
      {
        // This will only happen if exceptions have happened sConsecutiveErrorThreshold times	  
        result = getURL(agent, helper, request);
      }
      data.put(kNormalizedURLKey, result);
    }    
    if (result != null) {
    	result = result.replace(':','%');    	
    }    
    return result;
  }
  /**
   * Adds CEM force trace when the global property is on. Adds the business definition and
   * transaction names when the data carries the business transaction used for sending the trace; a
   * non-identifying transaction also forces the trace.
   */
  private void addBizDefParameters(InvocationData data, Map parameters){
	IModuleFeedbackChannel moduleFeedback = getModuleFeedback();
    if(WilyTransactionStructure.fCEMForceTraceConfigurationProperty.value){
   		parameters.put("CEM Force Trace", "true");   
        moduleFeedback.debug("Setting KTransactionTraceConstants.kCEMForceTrace  to true"); 		
  	}
    IBizTrx bizTrx = (IBizTrx) data.get("BusinessTrxDataUsedForSendingTrace");
    if( bizTrx != null){
    	parameters.put("Business Definition", bizTrx.getBizFullName());      	
    	parameters.put("CEM Business Transaction", bizTrx.getBizTrxName());
    	if(!bizTrx.isIdentifying()){
    		moduleFeedback.debug("Setting forceTrace for non identifying business txn #" + bizTrx.getBizFullName());	   		
    		parameters.put("CEM Force Trace", "true");
    	} 		
    }
  }
  /**
   * Copies the String request values into the caller's map, then adds the business parameters.
   */
  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
  {
    if (!data.hasServletSupport())
      setServletSupport(fCharEncoding, getAgent(), data);
    HttpServletLazyMap result = (HttpServletLazyMap)data.getServletSupport().servletParametersMap;
    result.putAllParameters(parameters);
    // add the business transaction keys to the trace
    addBizDefParameters(data, parameters);
  }

  /**
   * When the caller already holds the support map, it is returned unchanged. Otherwise the
   * business parameters go into the given map, that map is handed to the lazy map through
   * changeMap, and the lazy map is returned.
   */
  public Map IInvocationDataParameterCallback_addParametersAndReturnMap(InvocationData data, Map parameters)
  {
    if (!data.hasServletSupport())
      setServletSupport(fCharEncoding, getAgent(), data);
    
		LazyMap result = data.getServletSupport().servletParametersMap;		
		if(result == parameters) return result;
		
		addBizDefParameters(data, parameters);
		result.changeMap(parameters);
	    return result;
  }
  /**
   * An empty application name becomes rootContext, and a null name stays null. Any failure other
   * than ThreadDeath is logged and yields UnknownApp.
   */
  private static String getServletContextName(IAgent agent, IServletRequestHelper helper, Object request, Object servlet)
  {
	  try
	  {	    
		  String result = helper.getApplicationName(request, servlet);
		  if(result != null && result.equals("")) result = "rootContext";
		  return result;
	  }
	  catch (ThreadDeath td)
	  {
		  throw td;
	  }
	  catch (Throwable t)
	  {
		  try
		  {
			  agent.IAgent_getModuleFeedback().verbose(t);
			  agent.IAgent_getModuleFeedback().error("An error occurred getting the application name: " + t);   
		  }
		  catch (ThreadDeath td)
		  {
			  throw td;
		  }
		  catch (Throwable t2)
		  {
			  // swallow this exception. There's basically nothing we can do
		  }
	  }
	  return "UnknownApp"; 
  }
  /**
   * Returns the raw request URI, or UnknownURL on failure or once 100 failures in a row have set
   * the give-up flag.
   */
  private static String getURL(IAgent agent, IServletRequestHelper helper, Object request)
  {
    String result = "UnknownURL"; 
    if (!sHaveGivenUpGettingURL)
    {
      try
      {
        result = helper.getRequestURI(request);
        sGetURLErrorCount = 0;
        sHaveGivenUpGettingURL = false;
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {
        if (++sGetURLErrorCount >= sGetURLConsecutiveErrorThreshold)
        {
          sHaveGivenUpGettingURL = true;
        }
        agent.IAgent_getModuleFeedback().verbose(t);
      }
    }
    return result;
  }
  static void debug_clearUserIDAccessor()
  {
  }

  /**
   * Resolves the agent's properties and feedback channel, then builds the URL groups unless they
   * are already built.
   */
  private static void initializeURLGroups(IAgent agent)
  {
    initializeURLGroups(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback());
  }

  private static synchronized void initializeURLGroups(final IndexedProperties props, final IModuleFeedbackChannel feedback)
  {
    initializeURLGroups(props, feedback, false);
  }

  /**
   * Synchronized so that rebuilds do not interleave; without force, a call after the first build
   * returns at once. For keys a,b it reads introscope.agent.urlgroup.group.a.pathprefix and
   * .format, and the same for b. An entry missing either value is warned about and skipped. If an
   * exception is thrown, the previous container is kept, but the initialized flag is still set.
   */
  private static synchronized void initializeURLGroups(final IndexedProperties props, final IModuleFeedbackChannel feedback, boolean force)
  {
    if (!force && sUrlGroupsInitialized) return;

    try
    {
      URLGroupRuleContainer container = new URLGroupRuleContainer();
      String keys = props.getProperty(kURLGroupKeysKey);
      // With no keys configured the container stays empty, so removing all groups in a hot change
      // clears the rules built earlier.
      if (keys != null && keys.length() > 0)
      {
        StringTokenizer strtok = new StringTokenizer(keys, ",", false);
        for (int i = 0; strtok.hasMoreTokens(); i++)
        {
          String currentKey = strtok.nextToken();
          String propPrefix = kURLGroupKeyPrefix + currentKey;
          String prefixPropKey = propPrefix + kURLGroupPathPrefixSuffix;
          String formatPropKey = propPrefix + kURLGroupFormatSuffix;
          String currentPathPrefix = props.getProperty(prefixPropKey);
          String currentFormat = null;
          if (currentPathPrefix != null && currentPathPrefix.length() > 0)
          {
            currentFormat = props.getProperty(formatPropKey);
            if ((currentFormat != null) && (currentFormat.length() > 0))
            {
              container.add(currentPathPrefix, currentFormat);
            }
            else
            {
              feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + ", " + formatPropKey + " has value " + currentFormat + " (both must be non-null and non-empty)");
            }
          }
          else
          {
            feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + " -- it must be non-null and non-empty");
          }
        }
      } // if keys != null && length() > 0
      // The finished container replaces the old one in a single assignment, so readers never see a
      // half-built container.
      sRuleContainer = container;
    }
    catch (Exception e)
    {
      try
      {
        feedback.error("HttpServletTracer: Could not initialize URL groupings"); 
        feedback.verbose(e);
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {
        // nothing really can be done
      }
    }
    sUrlGroupsInitialized = true;
    return;
  } 

  /**
   * Rebuilds the URL-group rules when a configuration change alters any urlgroup property.
   */
  private static class URLConfigurationListener implements IConfigurationListener
  {
    private IModuleFeedbackChannel feedback;

    private URLConfigurationListener(final IModuleFeedbackChannel feedback)
    {
      this.feedback = feedback;
    }

    /**
     * Compares in both directions because each pass visits only the keys of its first argument, so
     * a urlgroup key that was added or removed is caught by one of the two passes. On a change the
     * rules are rebuilt with force. If the rules were default before, ageAllImmediately is called
     * on the transaction structure. The new properties become the baseline either way.
     */
    public void onChange(final IndexedProperties props)
    {
      boolean hasChanged = checkForChange(fProps, props);
      if (!hasChanged)
      {
        hasChanged = checkForChange(props, fProps);
      }
      if (hasChanged)
      {
    	  boolean wasDefault = (sRuleContainer == null || !sRuleContainer.isNotDefault());
        initializeURLGroups(props, this.feedback, true);
        if(wasDefault) WilyTransactionStructure.getInstance().ageAllImmediately();
      }
      fProps = props;
    }

    /**
     * Checks only keys that contain the urlgroup prefix anywhere. Trimmed values are compared, and
     * two nulls count as equal.
     */
    private boolean checkForChange(IndexedProperties firstProps, IndexedProperties secondProps)
    {
      String key, firstValue, secondValue;
      for (Enumeration propertyNames = firstProps.propertyNames(); propertyNames.hasMoreElements(); /* nothing */)
      {
        key = (String)propertyNames.nextElement();
        if (key.indexOf(kURLGroupPrefix) >= 0)
        {
          firstValue = firstProps.getTrimmedProperty(key);
          secondValue = secondProps.getTrimmedProperty(key);
          // they can both be null
          if (firstValue != null)
          {
            if (!firstValue.equals(secondValue))
            {
              fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized"); 
              return true; // short-circuit out
            }
          }
          else
          {
            if (secondValue != null)
            {
              fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized"); 
              return true; // short-circuit out
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Declares that invocation data from this tracer must not be cached; that data holds per-request
   * servlet support and the normalized URL.
   */
  public boolean canCacheInvocationData()
  {
      return false;
  }
}
