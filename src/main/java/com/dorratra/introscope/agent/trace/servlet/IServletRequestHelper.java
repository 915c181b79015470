package com.dorratra.introscope.agent.trace.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * Gives access to servlet requests, sessions, configs and contexts
 * that are passed around as plain objects.
 */
public interface IServletRequestHelper {
	
	/**
	 * All request, session, config and context arguments are plain Objects so callers do not need
	 * the servlet classes at compile time.
	 */
	public String getRequestedSessionId(Object servletRequest);
	
	public String getRequestURI(Object servletRequest);

	public String getQueryString(Object servletRequest);

	public String getAttribute(Object servletRequest, String key);

	public String getContextPath(Object servletRequest);

	public String getRemoteUser(Object servletRequest);

	public String getMethod(Object servletRequest);

	public String getHeader(Object servletRequest, String headerName);

	public Enumeration getHeaderNames(Object servletRequest);

	/**
	 * Return the cookies from the request object.
	 */
	public Object[] getCookies(Object servletRequest);

	public String getScheme(Object servletRequest);

	public int getRemotePort(Object servletRequest);

	public String getRemoteAddr(Object servletRequest);

	public String getServletPath(Object servletRequest);

	public String getServerName(Object servletRequest);

	public String getLocalAddr(Object servletRequest);

	public int getServerPort(Object servletRequest);

	public String getProtocol(Object servletRequest);

	public BufferedReader getReader(Object servletRequest);

	/**
	 * Overload that takes an extra key alongside the request.
	 */
	public Map getParameterMap(Object servletRequest,String key);	

	public Map getParameterMap(Object servletRequest);

	public String getCharacterEncoding(Object servletRequest);

	public Object getServletConfig(Object servletRequest);
	
	public Object getServletContext(Object servletRequest);
	
	public String getServletName(Object servletConfig);

	public String getServletContextName(Object servletContext);

	/**
	 * The "safe" variant is distinct from getServletContextName.
	 */
	public String safeGetServletContextName(Object servletContext);

	/**
	 * @param servletContext
	 * @param request
	 * @return the servlet context in a string
	 */
	public String safeGetServletContextStringIdentifier(Object servletContext,Object request);

	public InputStream getResourceAsStream(Object servletContext,String path);
	
	public URL getResource( Object servletContext, String path) throws MalformedURLException;
	
	/**
	 * @param servletContext
	 * @param path
	 * @return A string with the real path of the file
	 */
	public String getRealPath(Object servletContext,String path);

	/**
	 * Returns Object instead of the int that getServerPort returns.
	 */
	public Object getServerPortAsInteger(Object servletRequest);

	/**
	 * The flag is passed before the request, the reverse of the other methods' argument order.
	 */
	public Object getSession(boolean b,Object servletRequest);

	public String getId(Object servletSession);

	public String getSessionAttribute(Object servletSession, String name);
	
	public String getSessionValue(Object servletSession, String name);
	
	/**
	 * @param servletRequest
	 * @param servletSession
	 * @return The name of this application
	 */
	public String getApplicationName(Object servletRequest,Object servletSession);
		
	public Set getKeySet();
	
	/**
	 * @return A set which contains all the keys which have post variables attached.
	 */
	public Set getPostKeySet();
	
	public Set getExtraKeySet();

	/**
	 * Generic lookup of a value by key, with the parameter map, loader context and identification
	 * data passed through.
	 */
	public Object get( Object servletRequest, Object key, Map paramMap, LoaderContext loaderContext, Object parameterizableObjectIdentificationData );
	
	/**
	 * The byte array holds request body content, which this wraps as a servlet input stream.
	 */
	public Object getServletInputStream(Object servletRequest,byte[] requestStream) throws IOException;

	/** Return the stored stream
	 * @param requestStream
	 */
	public Object getStoredRequestStream(Object requestStream);
}
