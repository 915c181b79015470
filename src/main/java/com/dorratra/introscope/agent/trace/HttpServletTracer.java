/*
 * Traces servlet calls as frontend components. At start, it builds the name
 * "Frontends|Apps|<app>|URLs|<url>" from the first invocation parameter (the request) and the
 * invocation object (the servlet), then passes it to the frontend trace. At finish, it reads that
 * stored name back and clears the per-thread flags in a finally block. URL normalization runs the
 * request's protocol, host, port, URI and, if needed, query parameters through one shared static
 * rule container. That container is built from the urlgroup properties and rebuilt by a
 * configuration listener when those properties change. Per-thread state holds a disabled flag, a
 * servlet-in-progress flag and a nesting depth that limits traced nested calls when deep tracing
 * is off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.trace.servlet.RequestWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletContextWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletObjectFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletParameterLoader;
import com.dorratra.introscope.agent.trace.servlet.ServletWrapper;
import com.dorratra.introscope.agent.trace.servlet.SessionWrapper;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Traces HTTP servlet invocations as frontend components, named by the
 * application and the normalized URL of the request.
 */
public class HttpServletTracer extends FrontendTracer 
	implements IInvocationDataParameterCallback 
{
	private static final Module kModule = new Module("HttpServletTracer");
	
	/**
	 * Loader context key passed to every LoaderContext setter in initializeParameterLoader and to
	 * ServletParameterLoader, so the settings registered there are the ones read when trace
	 * parameters are added.
	 */
	protected static final String kHttpServletTracerLoaderContext = "HttpServletTracer";
	
	/**
	 * True unless introscope.agent.blame.type is set to something other than "boundary" or reading
	 * the properties throws; when false, start and finish only set and clear the thread flags and
	 * record no frontend trace.
	 */
	private boolean fDoAppNaming;
	/**
	 * Applied to the request before its parameter map is read during normalization; null leaves
	 * the request's own encoding.
	 */
	private String fCharEncoding;
	

	/**
	 * Static and overwritten by every constructed tracer; the URL listener and the parameter
	 * loader use whichever agent was set last.
	 */
	private static IAgent fAgent;

    /**
     * When false, nesting depth is counted per thread and calls nested deeper than traceDeepCount
     * are not traced.
     */
    private boolean traceDeepCalls;

    private int traceDeepCount;
	
	static final String kServletContextInterfaceName = "javax.servlet.ServletContext";
	static final String kServletInterfaceName = "javax.servlet.Servlet";
	
	private static final String kURLsNodeString = "|URLs|";
	
	private static final String kURLGroupPrefix = "introscope.agent.urlgroup";
	
	/**
	 * Comma-separated list of group keys; for key k the rule reads
	 * introscope.agent.urlgroup.group.k.pathprefix and introscope.agent.urlgroup.group.k.format.
	 */
	private static final String kURLGroupKeysKey = kURLGroupPrefix+".keys";
	private static final String kURLGroupKeyPrefix = kURLGroupPrefix+".group.";
	private static final String kURLGroupPathPrefixSuffix = ".pathprefix";
	private static final String kURLGroupFormatSuffix = ".format";
	
	private static final String kCharEncodingPropKey = "introscope.agent.charEncoding";
	
	protected static final String kTraceParamKey = "introscope.agent.HttpServletTracer.transactionTraceParameters";

	//used to indicate that a normalized URL has already been calculated, and
	//to save it for further lookups (rather than recalculate it, intensive)
	private static final String kNormalizedURLKey = "introscope.agent.HttpServletTracer.normalizedURL";

    private static final String kTraceDeepCalls = "introscope.agent.HttpServletTracer.traceDeepCalls";
    private static final String kTraceDeepCount = "introscope.agent.HttpServletTracer.traceDeepCount";
    private static final int kDefaultTraceDeepCount = 5;

    /**
     * Last property snapshot seen; the URL listener compares each new snapshot against it to
     * detect urlgroup changes.
     */
    private static IndexedProperties fProps;

    /**
     * Per-thread flag that is set in start trace and reset in the finally block of finish trace.
     */
    private static final ThreadLocal servletTracingInProgress = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return Boolean.FALSE;
		}
	};

    /**
     * Must run with the agent's configuration manager before tracing. Each string-set property
     * overrides set to turn the new set into an array and push it into LoaderContext under this
     * tracer's context, so an empty set pushes an empty array.
     */
    public static void initializeParameterLoader(IAgent agent) 
	{
    	IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
    	IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
    	ConfigurationManager cm = agent.IAgent_getConfigurationManager();
    	
    	final ConfigurationProperty charEncoding = new ConfigurationProperty(kCharEncodingPropKey,
    			null,
    			null,
    			null,
    			false,
    			true,
    			feedback, kModule, localizer);
    	cm.add(charEncoding);
    	// The encoding is read and pushed to LoaderContext once, at registration.
    	LoaderContext.setCharEncoding(feedback, kHttpServletTracerLoaderContext, (String)charEncoding.getValue());
    	
    	cm.add(
    			new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.headers",
    			new HashSet(),
    			"Hot_Property_Configuration_Property",
    			null,
    			true,
    			true,
    			feedback, kModule, localizer)
				{
					public final void set(final Object value) 
					{
						LoaderContext.setLoadHeaderParams(
								getFeedback(),
								kHttpServletTracerLoaderContext,
								(String[])((Set)value).toArray(new String[0]));
					}
				}
    			);
    	
    	
    	cm.add(
    			new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.parameters",
    			new HashSet(),
    			"Hot_Property_Configuration_Property",
    			null,
    			true,
    			true,
    			feedback, kModule, localizer)
				{
					public final void set(final Object value) 
					{
						LoaderContext.setLoadRequestParams(
								getFeedback(),
								kHttpServletTracerLoaderContext,
								(String[])((Set)value).toArray(new String[0]));
					}
				}
    			);
    	
    	cm.add(
    			new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.attributes",
    			new HashSet(),
    			"Hot_Property_Configuration_Property",
    			null,
    			true,
    			true,
    			feedback, kModule, localizer)
				{
					public final void set(final Object value) 
					{
						LoaderContext.setLoadRequestAttributes(
								getFeedback(),
								kHttpServletTracerLoaderContext,
								(String[])((Set)value).toArray(new String[0]));
					}
				}
    			);
    	
    	cm.add(
    			new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httpsession.attributes",
    			new HashSet(),
    			"Hot_Property_Configuration_Property",
    			null,
    			true,
    			true,
    			feedback, kModule, localizer)
				{
					public final void set(final Object value) 
					{
						LoaderContext.setLoadSessionAttributes(
								getFeedback(),
								kHttpServletTracerLoaderContext,
								(String[])((Set)value).toArray(new String[0]));
					}
				}
    			);
    	
    	// Groups method and key so that set() always pushes both current values together to
    	// LoaderContext.
    	final ConfigurationPropertySet userIdMethodKeySet = new ConfigurationPropertySet()
		{
			public final void set() 
			{
				LoaderContext.setLoadUserId(
						feedback, 
						kHttpServletTracerLoaderContext, 
						(String)getConfigurationProperty("introscope.agent.transactiontracer.userid.method").getValue(),
						(String)getConfigurationProperty("introscope.agent.transactiontracer.userid.key").getValue());
			}
		};

		userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.method",
    			null,
    			"Hot_Property_Configuration_Property",
    			null,
    			true,
    			true,
				feedback, kModule, localizer));
		userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.key",
    			null,
    			"Hot_Property_Configuration_Property",
    			null,
    			true,
    			true,
				feedback, kModule, localizer));
		cm.add(userIdMethodKeySet, true);
	}
	
	/**
	 * Each construction replaces the static agent, properties and listener and registers a
	 * listener with the agent; the URL groups are built only on the first construction.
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
	        if (blameType != null)
	        {
	        	// For example, "boundary" keeps app naming on, any other value turns it off, and
	        	// an absent property leaves it on.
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
        if(!sUrlGroupsInitialized)
        {
        	initializeURLGroups(agent);
        	sUrlGroupsInitialized = true;
        }

        this.traceDeepCalls = getIndexedProperties().getBooleanProperty(kTraceDeepCalls, true);

        this.traceDeepCount = getIndexedProperties().getIntProperty(kTraceDeepCount, kDefaultTraceDeepCount);

        // A zero or negative configured depth falls back to 5.
        if (this.traceDeepCount <= 0)
        {
            this.traceDeepCount = kDefaultTraceDeepCount;
        }
    }
	    
	/**
     * No reentrancy checking for this tracer.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
    {
    	return ReentrancyLevel.kNone;
    }

	/**
	 * Order matters: skipped classes are flagged so that finish returns early, and the depth is
	 * raised before the limit check so that finish can lower it symmetrically. With a limit of 5,
	 * the sixth nested call reaches depth 6 and returns here. In finish, that call drops back to
	 * 5, which is >= 5, so it also returns there.
	 */
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) 
	{
		if(isDisabled()){return;}
		
		Object invocationObject = data.getInvocationObject();
		if (invocationObject == null 
		|| getClassesToSkip().contains(invocationObject.getClass().getName()))
		{
			setSkippedClass();
			return;
		}
		 
        if(!traceDeepCalls){
            incrementStackDepth();

            if(getStackDepthValue() > traceDeepCount){
                return;
            }
        }
		
		setServletTracingInProgress();
		getComponentTracer().setInURLTracingContext();
		
		// Registers this tracer so that addParameters runs when the invocation's trace parameters
		// are collected.
		data.setParameterCallback(this);
		
		if (fDoAppNaming)
		{
			String component = getComponentName(data);
			// Stores the name under tracerIndex so that finish reuses it instead of rebuilding it.
			data.setComponentNameAt(component, tracerIndex);
				
			doStartFrontendTrace(tracerIndex, data, component);
		}
	}

	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) 
	{
		if(isDisabled()){return;}

    	if(isSkippedClass()){ return; }

        // Decrements before comparing, mirroring start; see the depth example there.
        if(!traceDeepCalls){
      		decrementStackDepth();
            if(getStackDepthValue() >= traceDeepCount){
               return;
            }
        }

        try
		{
			if (fDoAppNaming)
			{
				String component = data.getComponentNameAt(tracerIndex);
				
				doFinishFrontendTrace(tracerIndex, data, component);
			}
		}
		finally
		{
		// Runs even if the frontend finish throws, so the thread never keeps a stale URL-context
		// or in-progress flag.
		getComponentTracer().clearInURLTracingContext();
		clearServletTracingInProgress();
	}		
	}

	protected void setServletTracingInProgress()
	{
		servletTracingInProgress.set(Boolean.TRUE);
	}

	protected void clearServletTracingInProgress()
	{
		servletTracingInProgress.set(Boolean.FALSE);
	}
	
	protected boolean isServletTracingInProgress()
	{
		return ((Boolean) servletTracingInProgress.get()).booleanValue();
	}
	
	/**
	 * The component name has the form:
	 *
	 *   Frontends|Apps|<AppName>|URLs|<URL>
     *
     * The application name is taken from the servlet context, and the URL is
     * normalized by the configured URL group rules.
	 */
	private static int sCompNameErrorCount = 0;
	/**
	 * Any success resets the failure count; after 100 failures in a row every later call uses
	 * formatParameterizedName for good.
	 */
	private static final int sCompNameConsecutiveErrorThreshold = 100;
	private static boolean sHaveGivenUpGettingCompName = false;

	/**
	 * Needs parameter 0 to be the request. For app "shop" and URL "/cart/view" the result is
	 * "Frontends|Apps|shop|URLs|/cart/view". A null request, no parameters, app naming off, or
	 * giving up all fall back to the parameterized name.
	 */
	protected String getComponentName(InvocationData data)
	{
		String result = null;
		if(fDoAppNaming && !(sHaveGivenUpGettingCompName) && 
				data.getInvocationParameterCount() > 0)
		{
			Object request = data.getInvocationParameterAsObject(0);
			if (request != null)
			{
				try
				{
					ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
					RequestWrapper requestWrapper = objectFactory.getRequestWrapper(request);
					//see if a URL has already been normalized
					String url = getNormalizedURL(data, requestWrapper);
					Object servlet = data.getInvocationObject();  
					ServletWrapper servletWrapper = objectFactory.getServletWrapper(servlet);
					String appName = getServletContextName(servletWrapper, requestWrapper);
					StringBuffer sb = new StringBuffer();
					sb.append("Frontends|Apps|");
					sb.append(appName);
					sb.append(kURLsNodeString);
					sb.append(url);
					result = sb.toString();
					sCompNameErrorCount = 0;
				}
				catch (ThreadDeath td) 
				{
					// ThreadDeath is rethrown so that a stopped thread still stops; every other
					// throwable is logged and counted.
					throw td; 
				} 
				catch(Throwable t)
				{
					// The logging is wrapped so that a failing feedback channel cannot turn a
					// naming error into a traced-method failure.
					try
					{
						getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t);
						getModuleFeedback().verbose(t);
					}
					catch (ThreadDeath td) 
					{
						throw td; 
					} 
					catch(Throwable t2){}
					sCompNameErrorCount++;
					if(sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold)
					{
						sHaveGivenUpGettingCompName = true;
					}
				}
			}
		}
		
		if(result==null)
		{
			result = formatParameterizedName(data);
		}
		
		// Interning makes equal component names share one String instance.
		return result.intern();
	}
	
	/**
	 * Per-thread flag; while it is true, start and finish return at once, so callers must enable
	 * it again on the same thread.
	 */
	private static ThreadLocal disabledIfSet = new ThreadLocal()
	{
		public Object initialValue()
		{
			return Boolean.FALSE;
		}
	};
	
	//call this when you do not want any descendant metrics
	static public void disableDownstreamServletTracing()
	{
		disabledIfSet.set(Boolean.TRUE);
	}
	
	static public void enableDownstreamServletTracing()
	{
		disabledIfSet.set(Boolean.FALSE);	
	}
	
	protected boolean isDisabled()
	{
		Boolean disabledVal = (Boolean)disabledIfSet.get();
		return disabledVal.booleanValue();
	}
	
    /**
     * Per-thread nesting counter that changes only when traceDeepCalls is false.
     */
    private static ThreadLocal stackDepth = new ThreadLocal()
	{
		public Object initialValue()
		{
			return new MutableInteger(0);
		}
    };
    
public static void incrementStackDepth()
{
	MutableInteger stackDepthValue = (MutableInteger) stackDepth.get();
    
	stackDepthValue.inc();
}

public static void decrementStackDepth()
{
	MutableInteger stackDepthValue = (MutableInteger) stackDepth.get();
    
	stackDepthValue.dec();
}

public static int getStackDepthValue()
{
	MutableInteger stackDepthValue = (MutableInteger) stackDepth.get();
    
	return stackDepthValue.getValue();
}


	/**
	 * Gets the normalized URL, that is, the URL that is recorded as the child of the servlet component.
	 * Results are stored in the invocation data so they don't have to be calculated again.
	 * 
	 * @param data The data from the invocation.
	 * @param rw Wrapper for the servlet request object to pass into the rules to get the URI components.
	 * @return The normalized URL.
	 */
	private static int sNormalizationErrorCount = 0;
	/**
	 * After 100 failures in a row, every later lookup skips the rules and uses the raw request
	 * URI.
	 */
	private static final int sConsecutiveErrorThreshold = 100;
	private static boolean sHaveGivenUpGettingComponents = false;
	
	/**
	 * Caches the unreplaced result in the invocation data, so getComponentName and addParameters
	 * compute it once per invocation. With no rules, the raw URI is used; otherwise the first
	 * matching rule's result is used, and the raw URI is used when no rule matches or an exception
	 * occurs. For example, the URI "/a:b" is returned as "/a%b".
	 */
	private String getNormalizedURL(InvocationData data, RequestWrapper rw)
	{
		String result = (String)data.get(kNormalizedURLKey);
		if(result == null)
		{
			if(!(sHaveGivenUpGettingComponents))
			{
				if(sRuleContainer==null || sRuleContainer.size()==0)
				{
					result = getURL(rw);
				}
				else
				{
		            try
		            {
						// Set before getParameterMap so that the parameters are decoded with the
						// configured encoding.
						if(fCharEncoding!=null)
						{
							rw.setCharacterEncoding(fCharEncoding);
						}
						
						//only do this if we have to
		            	Map parameterMap = Collections.EMPTY_MAP;
		                // The parameter map is read only when some rule uses query parameters;
		                // otherwise an empty map is passed.
		                if (sRuleContainer.hasQueryParams()) 
		                {
		                	parameterMap = rw.getParameterMap();
		                }
		                URLComponents comps = new URLComponents(rw.getProtocol(),
		                		rw.getServerName(),
		                		rw.getServerPort(),
		                		rw.getRequestURI(),
		                		parameterMap);
						// Counters reset once the components are built, before any rule is
						// matched.
						sNormalizationErrorCount = 0;
						sHaveGivenUpGettingComponents = false;
						result = sRuleContainer.matchFirstRule(comps);
						if (result == null)
						{
							result = getURL(rw);
						}
		            }
		            catch(Exception e)
		            {	
						sNormalizationErrorCount++;
						if(sNormalizationErrorCount >= sConsecutiveErrorThreshold)
						{
							sHaveGivenUpGettingComponents = true;
						}
						result = getURL(rw);				
		            }	
				}
			}//end if(!(sHaveGivenUpGettingComponents))
			else
			{
				result = getURL(rw);
			}
			data.put(kNormalizedURLKey, result);	
		}
		// The replacement happens on every return, whether or not the value came from the cache.
		return result.replace(':','%');
	}
		
    /**
     * The loader fills the map with the headers, parameters and attributes configured through
     * LoaderContext, then the normalized URL is added. Any throwable is logged with a localized
     * message, and entries already added stay in the map.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) 
	{
        if(data.getInvocationParameterCount() > 0)
        {
	        ServletParameterLoader loader = new ServletParameterLoader(fAgent, getModuleFeedback(), kHttpServletTracerLoaderContext, parameters);
	        try
	        {
	            loader.executeSafe(data);
	            
				Object request = data.getInvocationParameterAsObject(0);
				if (request != null)
				{
					ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
					RequestWrapper rw = objectFactory.getRequestWrapper(request);
					String normalizedURL = getNormalizedURL(data, rw);
					if(normalizedURL!=null)
					{
		                parameters.put("Normalized URL", normalizedURL);
					}
				}
	        }
	        catch (Throwable t)
	        {
	            getModuleFeedback().error( getStringLocalizer().IStringLocalizer_getLocalizedString( "Agent_Transaction_Trace_Servlet_Class_Error"));
	            getModuleFeedback().verbose( t);
	        }
        }
    }

	private String getServletContextName(ServletWrapper servlet, RequestWrapper request)
	{
		String result = null;
		try
		{
			result = request.getApplicationNameFromServlet(servlet);
		    // An empty context name becomes "rootContext"; a null name stays null and appears as
		    // "null" in the component name.
		    if(result != null && result.equals(""))
		    {
		        result = "rootContext";
		    }
		}
		catch (ThreadDeath td) 
		{
			throw td; 
		} 
		catch (Throwable e)
		{
			try
			{
				getModuleFeedback().verbose(e);
				getModuleFeedback().error("An error occurred getting the application name: " + e);
			}
			catch (ThreadDeath td) 
			{
				throw td; 
			} 
			catch(Throwable t2){}
			// Any failure other than ThreadDeath names the app "UnknownApp".
			result = "UnknownApp";
		}
		return result;
	}

	
	/**
	 * like sConsecutiveErrorThreshold, this anticipates a pathological failure mode
	 * in which getRequestURI always throws an exception, which would cause a
	 * lot of unnecessary overhead for every servlet invocation. 
	 */
	private static int sGetURLErrorCount = 0;
	private static final int sGetURLConsecutiveErrorThreshold = 100;
	private static boolean sHaveGivenUpGettingURL = false;
	
	/**
	 * Returns "UnknownURL" on failure or after 100 failures in a row; a success resets the count.
	 */
	private String getURL(RequestWrapper request)
	{
		String result = "UnknownURL";
		if(!(sHaveGivenUpGettingURL))
		{
			try
			{
				result = request.getRequestURI();
				sGetURLErrorCount = 0;
				sHaveGivenUpGettingURL = false;
			}
			catch (ThreadDeath td) 
			{
				throw td; 
			} 
			catch (Throwable t)
			{
				sGetURLErrorCount++;
				if(sGetURLErrorCount >= sGetURLConsecutiveErrorThreshold)
				{
					sHaveGivenUpGettingURL = true;
				}
				getModuleFeedback().verbose(t);
			}	
		}
		return result;
	}
	
	static void debug_clearUserIDAccessor() 
	{
	}
	
	
	/**
	 * Returns the servlet context of the request's existing session,
	 * or null if the request has no session.
	 */
    static ServletContextWrapper getServletContext(RequestWrapper request)
    throws SecurityException,
    IllegalArgumentException,
    ClassNotFoundException,
    NoSuchMethodException,
    IllegalAccessException,
    InvocationTargetException 
    {
        SessionWrapper session = request.getSession(false);
        if (session == null)
        	return null;
        return session.getServletContext();
    }
	
	///
	/// URL Grouping code below
	
	private static volatile boolean sUrlGroupsInitialized = false;
	/**
	 * Volatile and replaced as a whole object, so readers see either the old or the new complete
	 * container.
	 */
	private static volatile URLGroupRuleContainer sRuleContainer = null;
	//------------------------------------------------------------------------

	
	private static void initializeURLGroups(IAgent agent)
	{
		initializeURLGroups(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback());
	}
	
	private static synchronized void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback)
	{
		initializeURLGroups(props, feedback, false);
	}
	
	/**
	 * force re-reads the rules after a configuration change. A missing or empty keys property
	 * installs an empty container, so no earlier rule stays in place.
	 */
	private static synchronized void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback, boolean force)
	{
		// force skips the already-initialized check; the listener uses it to rebuild after
		// changes.
		if((!force) && sUrlGroupsInitialized)
		{
			return;
		}
		try
		{
	        URLGroupRuleContainer container = new URLGroupRuleContainer();
			String keys = props.getProperty(kURLGroupKeysKey);
			if(keys!=null && keys.length()>0)
			{
		        // For example, keys "a,b" read the pathprefix and format properties of groups a
		        // and b in that order.
		        StringTokenizer strtok = new StringTokenizer(keys, ",", false);
		        
		        int i=0;
		        while (strtok.hasMoreTokens()) 
		        {
		        	String currentKey = strtok.nextToken();
		        	String propPrefix = kURLGroupKeyPrefix+currentKey;
		        	
		        	String prefixPropKey = propPrefix+kURLGroupPathPrefixSuffix;
		        	String formatPropKey = propPrefix+kURLGroupFormatSuffix;
		        	
		        	String currentPathPrefix = props.getProperty(prefixPropKey);
		        	String currentFormat = null;
		        	
		        	// An entry missing its prefix or format is warned about and skipped, and the
		        	// remaining keys are still added.
		        	if(currentPathPrefix!=null && currentPathPrefix.length()>0)
		        	{
			        	currentFormat = props.getProperty(formatPropKey);
						if(currentFormat!=null && currentFormat.length()>0)
						{
							container.add(currentPathPrefix, currentFormat);
						}
						else
						{
							feedback.warn("Mis-configured agent properties: "+prefixPropKey+" has value "
									+ currentPathPrefix+", "+ formatPropKey+" has value "+currentFormat
									+ " (both must be non-null and non-empty)");
						}
		        	}
		        	else
		        	{
		        		feedback.warn("Mis-configured agent properties: "+prefixPropKey+" has value "
		        				+currentPathPrefix+" -- it must be non-null and non-empty");					
		        	}
		    		i++;
		        }
	        }
	        // Published only after the container is fully built; if an exception occurs first, the
	        // previous container stays in place.
	        sRuleContainer = container;
		}
		catch(Exception e)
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
			catch(Throwable t){}
		}
		// Marked initialized even after a failure, so it is not retried until a forced rebuild.
		sUrlGroupsInitialized = true;
	}
	
	private static URLConfigurationListener sConfigListener;
    
	/**
	 * Listener that rebuilds the URL groups when any urlgroup property differs between the new and
	 * previous snapshots.
	 */
	private static class URLConfigurationListener implements IConfigurationListener 
	{
		private IModuleFeedbackChannel feedback;

		private URLConfigurationListener(IModuleFeedbackChannel feedback)
		{
			this.feedback = feedback;
		}
		
        public void onChange(IndexedProperties props) 
        {
        	// Compares both ways: old against new catches changed or removed keys, and new against
        	// old catches added keys. The snapshot is replaced afterward in either case.
        	if(checkForChange(fProps, props))
        	{
	        	initializeURLGroups(props, feedback, true);
	        }
        	else if(checkForChange(props, fProps))
        	{
	        	initializeURLGroups(props, feedback, true);
	        }
        	fProps= props;
        }

        private boolean checkForChange(IndexedProperties props1, IndexedProperties props2)
        {	
        	//compares every URL grouping property of props1 with the same key in props2
            Enumeration eGlue = props1.propertyNames();
            while (eGlue.hasMoreElements()) 
            {
                String key = (String) eGlue.nextElement();
                // Matches keys that contain the prefix anywhere and compares trimmed values, so
                // whitespace-only edits do not trigger a rebuild.
                if(key.indexOf("introscope.agent.urlgroup") >= 0)
                {
	                String key1Value = props1.getTrimmedProperty(key);
	                String key2Value = props2.getTrimmedProperty(key);
	                
	                if(key1Value!=null)
	                {
	                	if(!key1Value.equals(key2Value))
		                {
			                fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
		    				return true;
		                }
	                }
	                else if(key2Value!=null)
	                {
		                fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
	    				return true;
	                }
                }
            }
			return false;
        }
	}
	
    /**
     * Lets the thread-local depth be changed in place without storing a new boxed value on each
     * call.
     */
    public static final class MutableInteger
    {
    	private int i;
    	
		public MutableInteger(int initValue)
		{
			i = initValue;
		}
		
    	public void inc() 
    	{
    		i++;
    	}
    	
    	public void dec()
    	{
    		i--;
    	}
    	
    	public int getValue()
    	{
    		return i;
    	}
    	
    	public void clear()
    	{
    		i=0;
    	}
    }
}
