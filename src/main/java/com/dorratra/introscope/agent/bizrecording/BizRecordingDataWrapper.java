package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.RequestWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletObjectFactory;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.wilyassert.Assertion;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Lazily captured snapshot of one servlet transaction. Invocation parameter 0 is the request and
 * parameter 1 is the response.
 */
public class BizRecordingDataWrapper {

	private static final String kAcceptLanguageHeaderKey = "Accept-Language";
	
	private static final int kMaxRequestHeaderLength = 32767;
	private static final int kMaxRequestBodyLength = 32767;

	private final InvocationData fData;
	private final RequestWrapper fRequest;
	// a ResponseWrapper for this response is stashed in a thread-local as a side effect of the constructor.
	private final Object fResponse;

	// filter data
	private boolean fFilterDataUpdated = false;
	private String fRemoteAddress = null;
	private String fAcceptLanguage = null;

	// transaction metadata
	private boolean fTransactionDataUpdated = false;
	private long fRecordingDate;
	private int fServerPort;
	private String fName;
	private String fPath;
	private String fRequestURI;
	private String fQueryString;
	private String fMethod;
	private String fProtocol;
	private String fServerAddress;

	// request/response data
	private String fRequestHeader;
	private String fRequestBody;
	private String fResponseHeader;
	private String fResponseBody;

	/**
	 * Registers a response wrapper for parameter 1 in this thread's map. Response setter calls
	 * made on this thread before this point go to the shared null wrapper and are not captured.
	 */
	public BizRecordingDataWrapper(InvocationData data) throws Throwable {
		Assertion.wilyAssert(data != null);
		Assertion.wilyAssert(data.hasInvocationParametersAvailable());
		Assertion.wilyAssert(data.getInvocationParameterCount() > 0);

		final Object requestObject = data.getInvocationParameterAsObject(0);
		final ServletObjectFactory objectFactory = ServletObjectFactory.
			getServletObjectFactory(requestObject);
		fRequest = objectFactory.getRequestWrapper(requestObject);

		fResponse = data.getInvocationParameterAsObject(1);
		// Create a ResponseWrapper object for this trace
		setNewResponseWrapper(fResponse);

		fData = data;
	}

	// Copies the filter data out of the request once and caches it.
	void updateFilterData() throws Throwable {
		if (!fFilterDataUpdated) {
			synchronized (fData) {
				// extract filter data
				fRemoteAddress = fRequest.getRemoteAddress();
				fAcceptLanguage = fRequest.getHeader(kAcceptLanguageHeaderKey);
			}
			fFilterDataUpdated = true;
		}
	}

	public String getRemoteAddress() throws Throwable {
		updateFilterData();
		return fRemoteAddress;
	}

	public String getAcceptLanguage() throws Throwable {
		updateFilterData();
		return fAcceptLanguage;
	}

	// Copies the transaction data out of the request and response once and caches it.
	private void updateTransactionData() throws Throwable {
		if (!fTransactionDataUpdated) {
			synchronized (fData) {
				// extract transaction data
				fName = fRequest.getServletPath();
				fPath = fRequest.getContextPath();
				fRequestURI = fRequest.getRequestURI();
				fQueryString = fRequest.getQueryString();
				fMethod = fRequest.getMethod();
				fProtocol = fRequest.getProtocol();

				// The recording date is the current time
				fRecordingDate = System.currentTimeMillis();

				fServerAddress = fRequest.getLocalAddr();
				fServerPort = fRequest.getServerPort();

				// extract request/response data
				fRequestHeader = getRequestHeader_Impl();
				fRequestBody = getRequestBody_Impl();
				// Pops and clears this thread's whole response map. Because the result is cached,
				// this runs once per wrapper.
				fResponseHeader = getResponseHeader_Impl();
				// The response body is not captured.
				fResponseBody = null;
			}
			fTransactionDataUpdated = true;
		}
	}

	public long getRecordingDate() throws Throwable {
		updateTransactionData();
		return fRecordingDate;
	}

	public int getServerPort() throws Throwable {
		updateTransactionData();
		return fServerPort;
	}

	public String getName() throws Throwable {
		updateTransactionData();
		return fName;
	}

	public String getPath() throws Throwable {
		updateTransactionData();
		return fPath;
	}

	public String getServerAddress() throws Throwable {
		updateTransactionData();
		return fServerAddress;
	}

	public String getProtocol() throws Throwable {
		updateTransactionData();
		return fProtocol;
	}

	public String getRequestHeader() throws Throwable {
		updateTransactionData();
		return fRequestHeader;
	}

	public String getRequestBody() throws Throwable {
		updateTransactionData();
		return fRequestBody;
	}

	public String getResponseHeader() throws Throwable {
		updateTransactionData();
		return fResponseHeader;
	}

	public String getResponseBody() throws Throwable {
		updateTransactionData();
		return fResponseBody;
	}

	private String getRequestHeader_Impl() throws Throwable {
		StringBuffer builder = new StringBuffer();
		// <METHOD> <REQUEST_URI>[?<QUERY_STRING>] <PROTOCOL>
		builder.append(fMethod).append(" ").append(fRequestURI);
		if (fQueryString != null) {
			builder.append("?").append(fQueryString);
		}
		builder.append(" ").append(fProtocol).append("\n");
		// headers
		Enumeration itr = fRequest.getHeaderNames();
		while (itr.hasMoreElements()) {
			String name = (String)itr.nextElement();
			String value = fRequest.getHeader(name);
			// includes the colon, the separator space and the newline
			if (builder.length() + name.length() + value.length() + 3 >= kMaxRequestHeaderLength) {
				break;
			}
			builder.append(name).append(": ").append(value).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Rebuilds the body from post parameters as key=value pairs joined by '&', with no URL
	 * encoding. Multi-valued keys repeat the key: a=[1,2] and b="x" give "a=1&a=2&b=x", in map
	 * iteration order.
	 */
	private String getRequestBody_Impl() throws Throwable {
		// Obtain form and post parameters
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		Map postParams = fRequest.getPostParameterMap2();
		Iterator itr = postParams.entrySet().iterator();
		while (itr.hasNext()) {
			final Map.Entry entry = (Map.Entry) itr.next();
			final String key = (String) entry.getKey();
			final Object val = entry.getValue();
			if (first)
				first = false;
			else
				buf.append('&');
			if (val instanceof String) {
				buf.append(key).append('=').append((String) val);
			} else {
				String[] values = (String[])val;
				for (int i = 0; i < values.length; i++) {
					if (i > 0)
						buf.append('&');
					buf.append(key).append('=').append(values[i]);
				}
			}
		}
		return buf.toString();
	}

	private String getResponseHeader_Impl() {
		ResponseWrapper response = popResponseWrapper(fResponse);
		StringBuffer buf = new StringBuffer();
		// <PROTOCOL> <STATUS_CODE> <STATUS_MESSAGE>
		buf.append(fProtocol).append(' ').append(response.getStatusCode()).
			append(' ').append(response.getMessage()).append('\n');
		// Add content type if set
		String contentType = response.getContentType();
		if (contentType != null) {
			buf.append("Content-Type").append(": ").
				append(contentType).append('\n');
		}
		buf.append(response.getHeader());
		return buf.toString();
	}


	// Response wrapper methods
	private static final ThreadLocal fThreadLocalResponses = new ThreadLocal();

	/**
	 * Drops this thread's response map so wrappers left over from an earlier request on the same
	 * thread are not picked up.
	 */
	public static void resetThreadLocalData() {
		fThreadLocalResponses.set(null);
	}

	// Returns the wrapper instance for the given key object and clears the thread-local map;
	// the null wrapper if not found
	private static ResponseWrapper popResponseWrapper(Object key) {
		// First get the map
		WeakIdentityHashMap responseMap = (WeakIdentityHashMap)fThreadLocalResponses.get();
		ResponseWrapper response = null;
		if (responseMap != null) {
			// clear existing data and set to null on thread local
			fThreadLocalResponses.set(null);
			response = (ResponseWrapper)responseMap.get(key);
		}
		if (response == null) {
			response = kNullResponseWrapperInstance;
		}	
		return response;
	}

	// put a new instance into the ThreadLocal map
	// unless one already exists for the key
	private static ResponseWrapper setNewResponseWrapper(Object key) {
		// First get the map
		WeakIdentityHashMap responseMap = (WeakIdentityHashMap)fThreadLocalResponses.get();
		if (responseMap == null) {
			responseMap = new WeakIdentityHashMap();
			fThreadLocalResponses.set(responseMap);
		}
		// Reuse an existing wrapper for the same response if there is one.
		ResponseWrapper response = (ResponseWrapper)responseMap.get(key);
		if (response == null) {
			response = new ResponseWrapper();
			responseMap.put(key, response);
		}
		return response;
	}

	/**
	 * One instance is shared by all threads and returned whenever no wrapper is registered for a
	 * response.
	 */
	private static final NullResponseWrapper kNullResponseWrapperInstance = new NullResponseWrapper();

	// Returns the wrapper instance for the given response object; the null wrapper if not found
	private static ResponseWrapper getResponseWrapper(Object key) {
		// First get the map
		WeakIdentityHashMap responseMap = (WeakIdentityHashMap)fThreadLocalResponses.get();
		if (responseMap == null) {
			return kNullResponseWrapperInstance;
		}
		ResponseWrapper response = (ResponseWrapper)responseMap.get(key);
		if (response == null) {
			return kNullResponseWrapperInstance;
		}
		return response;
	}

	static void setContentType(Object key, String contentType) {
		getResponseWrapper(key).setContentType(contentType);
	}

	static void setStatusCode(Object key, int sc, String msg) {
		getResponseWrapper(key).setStatusCode(sc, msg);
	}

	static void setHeader(Object key, String name, String value) {
		getResponseWrapper(key).setHeader(name, value);
	}

	static void addHeader(Object key, String name, String value) {
		getResponseWrapper(key).addHeader(name, value);
	}

}
