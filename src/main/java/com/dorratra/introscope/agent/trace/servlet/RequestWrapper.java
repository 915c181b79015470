/*
 * Exposes an HTTP servlet request, held only as an Object, through reflection. Most getters name a
 * request method, call it through the ObjectWrapper invoke helpers and cast the result. Query
 * parameters are not read from the container: the agent parses the query string itself, using the
 * request's character encoding with stored and default fallbacks. Post parameters are found by
 * comparing the container's own parameter map against that parsed query map. The session wrapper,
 * the query parameter map and the post parameter map are each built at most once per wrapper and
 * reused afterwards. The application name comes from the servlet context name, or else from the
 * context path.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.server.MetricNameUtils;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class RequestWrapper extends ObjectWrapper {
	// default character encoding used when unable to get the character encoding from the servlet request
	private static final String kDefaultCharacterEncoding = "ISO-8859-1";
	
	public static final String kHttpServletRequestInterfaceName = "javax.servlet.http.HttpServletRequest";

	/**
	 * Parameter types used to look up getSession(boolean) by reflection.
	 */
	private static final Class[] kGetSessionParamClasses = { boolean.class };

	public static final String kGetParameterMethodName = "getParameter";
	public static final String kGetAttributeMethodName = "getAttribute";
	public static final String kGetRequestURI = "getRequestURI";	
	public static final String kGetSession = "getSession";
	public static final String kGetRequestedSessionIDMethodName = "getRequestedSessionId";
	
	/**
	 * Cached session wrapper; set only when a session exists and its interface class resolved.
	 */
	private SessionWrapper fSessionWrapper;
	/**
	 * Query parameters parsed from the query string, mapping each name to a String array; filled
	 * on the first getParameterMap call and reused afterwards.
	 */
	private Map fParameterMap = null;
	/**
	 * Cached result of getPostParameterMap, mapping names to single String values.
	 */
	private Map fPostParameterMap;
	/**
	 * Fallback encoding stored by setCharacterEncoding.
	 */
	private String fCharacterEncoding;

	RequestWrapper(final ServletObjectFactory interfaceCache, final Object request)
			throws ClassNotFoundException {
		super(interfaceCache, request);
	}
	
	public String getInterfaceClassName() {
		return kHttpServletRequestInterfaceName;
	}

	public String getRequestedSessionId() 
	throws SecurityException, IllegalArgumentException, 
	ClassNotFoundException, NoSuchMethodException, IllegalAccessException, 
	InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject(kGetRequestedSessionIDMethodName);
	}
	
	public String getRequestURI() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject(kGetRequestURI);
    }
	
	public SessionWrapper getSession(final boolean create) throws SecurityException,
			IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
        // Once a session wrapper is cached, later calls return it whatever the create flag is, so
        // the flag only matters until a session is found.
        if (fSessionWrapper == null) {
            final Object session = invokeMethodOnObject(kGetSession, kGetSessionParamClasses, new Object[] { (create ? Boolean.TRUE : Boolean.FALSE) });
            if (session != null) {
                final SessionWrapper wrapper = new SessionWrapper(getInterfaceCache(), session);
                // A wrapper whose interface class did not resolve is dropped, so this call returns
                // null and the next call tries again.
                if (wrapper.getInterfaceClass() != null) {
                    fSessionWrapper = wrapper;
                }
            }
        }
        return fSessionWrapper;
	}
	
	public String getQueryString() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getQueryString");
	}
	
	public String getAttribute(final String name) throws SecurityException, IllegalArgumentException, 
	ClassNotFoundException, NoSuchMethodException, IllegalAccessException, 
	InvocationTargetException {
        // The String parameter type is resolved once and stored in the static stringClass. Any
        // non-null attribute is turned into text with toString, so non-String attributes are
        // returned in text form.
        final Object obj = invokeMethodOnObject(kGetAttributeMethodName, 
        		new Class[] {(stringClass == null ? (stringClass = RequestWrapper.classForName("java.lang.String")): stringClass)},
        		new Object[] { name });
        
		if (obj != null) {
			return obj.toString();
		}
		return null;
	}
	
	public String getContextPath() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getContextPath");
	}
	
	public String getApplicationNameFromServlet(final ServletWrapper servlet) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String result = null;
		try {
			// Any failure while reading the context name is ignored, so the code falls back to the
			// context path.
			result = servlet.getServletContext().getServletContextName();
		} catch (final Exception e) {
		}
		if (result == null) {
			result = this.getContextPath();
			// strip the leading / of the context path
			if (result != null && result.startsWith("/")) {
				result = result.substring(1);
			}
		}
		
		// Separator characters in the name are replaced by the substitutes MetricNameUtils
		// defines, so the name can serve as a single metric name segment.
		if (MetricNameUtils.containsMetricSeparatorChars(result)) {
			result = MetricNameUtils.substituteMetricSeparatorChars(result);
		}
		
		return result;
	}
	
	public String getRemoteUser() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getRemoteUser");
	}
	
	public String getMethod() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getMethod");
	}
	
	public String getHeader(final String headerName) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Calls getHeader with headerName as its only String argument and casts the result to
		// String.
		return (String) invokeMethodOnObject("getHeader", getOneStringParameterClassArray(), new Object[] {headerName});
	}
	
	public Enumeration getHeaderNames() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Null parameter types and arguments select the no-argument getHeaderNames method.
		return (Enumeration) invokeMethodOnObject("getHeaderNames", null, null);
	}
	public Object[] getCookies() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		final Object cookieObject = invokeMethodOnObject("getCookies", null, null);
		// Cookies are handed back as a plain Object array and stay null when the container returns
		// null.
		return (Object[])cookieObject;
	}

	public String getParameter(final String name) throws SecurityException, IllegalArgumentException, 
	ClassNotFoundException, NoSuchMethodException, IllegalAccessException, 
	InvocationTargetException {
        final Map params = getParameterMap();
        
        // Reads only the query string map that the agent parsed, not the container's parameters,
        // so body parameters are never seen here.
        final String[] values = (String[]) params.get(name);
        
        // Only the first value is returned. For example, the query "a=1&a=2" gives "1", and a
        // missing name gives null.
        return (values == null || values.length == 0) ? null : values[0];
	}
	
	public String getScheme() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getScheme");
	}
	
	public String getHttpMethod() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getMethod");
	}
	
	public int getRemotePort() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// A null result from the reflective call becomes port 0 instead of an unboxing failure.
		final Integer port = (Integer) invokeEmptyArgumentMethodOnObject("getRemotePort");
		return port == null ? 0 : port.intValue();
	}
	
	public String getRemoteAddress() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getRemoteAddr");
	}
	
	public String getServletPath() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getServletPath");
	}
	
	public String getServerName() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getServerName");
	}
	
	public String getLocalAddr() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getLocalAddr");
	}
	
	public int getServerPort() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		final Integer port = (Integer) invokeEmptyArgumentMethodOnObject("getServerPort");
		return port == null ? 0 : port.intValue();
	}
	
	public String getProtocol()  throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getProtocol");
	}
	
	public BufferedReader getReader() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (BufferedReader) invokeEmptyArgumentMethodOnObject("getReader");
	}
	
	public Map getParameterMap() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The query string is fetched on every call, but it is only parsed on the first one. After
        // that the cached map is returned unchanged.
        String queryString = this.getQueryString();
        
        if (fParameterMap == null) {
            Map localMap = new HashMap();
            
            try {
                final String encoding = getSafeCharacterEncoding();
                // The query string is parsed with the request's encoding. If no encoding is
                // available, ISO-8859-1 is used.
                TomcatUtil.parseParameters(localMap, queryString, encoding);
            }
            catch (Throwable t) {
                // On any parse failure the empty map is cached, so later calls neither retry nor
                // throw.
                localMap = Collections.EMPTY_MAP;
            }
            
            fParameterMap = localMap;
        }
        
        return fParameterMap;
	}

	/**
	 * Builds the body-only parameters, without caching, by comparing the container's full
	 * parameter map with the parsed query map.
	 */
	public Map getPostParameterMap2() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map postParams = new HashMap();
		Map localMap;
		Map queryMap;
		Iterator itr;
		Map.Entry localEntry;
		String key;
		Object localVal;
		Object queryVal;
		
		// The container's own getParameterMap holds both query and body parameters. A null result
		// gives an empty map.
		localMap = (Map) this.invokeEmptyArgumentMethodOnObject("getParameterMap");
		if (localMap != null) {
			queryMap = this.getParameterMap();
			itr = localMap.entrySet().iterator();
			
			while (itr.hasNext()) {
				localEntry = (Map.Entry) itr.next();
				key = (String) localEntry.getKey();
				localVal = localEntry.getValue();
				queryVal = queryMap.get(key);
				// put local, since there is no parameter in query
				if (queryVal == null) {
					postParams.put(key, localVal);
					continue;
				}
				// check equality
				if (!(localVal.equals(queryVal) || (localVal instanceof Object[] && queryVal instanceof Object[]
						&& Arrays.equals((Object[]) localVal, (Object[]) queryVal)))) {
					// For any other name, the values are kept as a set of local values minus the
					// query values. For example, local ["a","b"] and query ["a"] give ["b"], while
					// local ["a","a"] and query ["a"] give an empty array. The set collapses
					// duplicates and does not keep order.
					HashSet postVals = new HashSet();
					// put local values
					if (localVal instanceof String) {
						postVals.add(localVal);
					} else {
						String[] localArray = (String[]) localVal;
						for (int i = localArray.length-1; i >= 0; i--)
							postVals.add(localArray[i]);
					}
					// remove query values
					if (queryVal instanceof String) {
						postVals.remove(queryVal);
					} else {
						String[] queryArray = (String[]) queryVal;
						for (int i = queryArray.length-1; i >= 0; i--)
							postVals.remove(queryArray[i]);
					}
					// convert set to array and put
					String[] postArray = new String[postVals.size()];
					postVals.toArray(postArray);
					postParams.put(key, postArray);
				}
			}
		}
		
		return postParams;
	}
	
	/**
	 * Works like getPostParameterMap2, but compares only the first value of each parameter, stores
	 * a single String per name, and caches the result.
	 */
	public Map getPostParameterMap() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map localMap;
		Iterator localIterator;
		Map.Entry localEntry;
		String localKey;
		String localValue;
		Object localObjValue;
		String queryValue;
		
		if (fPostParameterMap == null) {
			// The cache is assigned before the reflective call, so if that call throws, later
			// calls return this empty map instead of trying again.
			fPostParameterMap = new HashMap();
			localMap = new HashMap();
			localMap = (Map) this.invokeEmptyArgumentMethodOnObject("getParameterMap");
			if (localMap != null) {
				// Makes sure the query map is parsed, because the comparisons below read
				// fParameterMap directly.
				if (fParameterMap == null) {
					getParameterMap();
				}
				localIterator = localMap.entrySet().iterator();
				while (localIterator.hasNext()) {
					localEntry = (Map.Entry) localIterator.next();
					localKey = (String) localEntry.getKey();
					localValue = null;
					localObjValue = localEntry.getValue();
					// Only the first value of an array is used. For example, container a=["1","2"]
					// and query a=["1"] have equal first values, so a is not stored.
					if (localObjValue instanceof String)
					    localValue = (String)localObjValue;
					else if (localObjValue instanceof String[])
					    localValue = ((String[])localObjValue)[0];
					
					// A name that is absent from the query is stored with its first value.
					if (fParameterMap.get(localKey) == null) {
						fPostParameterMap.put(localKey, localValue);
					} else if (fParameterMap.get(localKey) instanceof String && !fParameterMap.get(localKey).equals(localValue)) {
						fPostParameterMap.put(localKey, localValue);
					} else if (fParameterMap.get(localKey) instanceof String[]) {
					    queryValue = ((String[])fParameterMap.get(localKey))[0];
						// A value that was neither a String nor a String array leaves localValue
						// null, and the comparison here then throws.
						if (!localValue.equals(queryValue))
							fPostParameterMap.put(localKey, localValue);
					}
				}
			}
		}
		
		return fPostParameterMap;
	}
	
    /**
     * This method obtains the <code>RequestWrapper</code>'s character encoding and ensures that it is
     * never null.  If its character encoding is otherwise unobtainable due to an exception,
     * the stored encoding or a default value is used.
     * @return the <code>RequestWrapper</code>'s character encoding
     */    
    public String getSafeCharacterEncoding() {
        String encoding = null;
        
        try {
            encoding = this.getCharacterEncoding();
        }
        catch (Throwable t) {
            // fall back to the stored or default encoding
        }
        
        // The encoding the request reports wins. If it reports null or cannot be read, the value
        // stored by setCharacterEncoding is used, and then ISO-8859-1.
        encoding = (encoding == null) ? fCharacterEncoding : encoding;
        encoding = (encoding == null) ? kDefaultCharacterEncoding : encoding;
        return encoding;
    }
    
	public String getCharacterEncoding() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getCharacterEncoding");

	}
	
	// stores a fallback encoding used when the request reports none or cannot be queried
    public void setCharacterEncoding(final String encoding) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        fCharacterEncoding = encoding;
    }

	/**
	 * Resolved String class, filled on the first getAttribute call and shared by all instances.
	 */
	static Class       stringClass;

	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError that carries the original
	 * exception as its cause, so callers need no checked handling.
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException cnfe) {
			final NoClassDefFoundError ncdfe = new NoClassDefFoundError();
			ncdfe.initCause(cnfe);
			throw ncdfe;
		}
	}    
}
