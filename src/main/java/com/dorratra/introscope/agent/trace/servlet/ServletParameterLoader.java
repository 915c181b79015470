/*
 * Gathers HTTP request details for one traced servlet invocation into the caller's map fParams. It
 * caches each group of values in the InvocationData's sync storage so that later loaders for the
 * same invocation reuse them and do not read the request again. doWithWrappers drives the work:
 * under a lock on the data it finds or creates the storage, then builds base parameters, watched
 * parameters, optional header and cookie extras and optional POST parameters, publishing each
 * group only if no other thread stored one first. The shared LoaderContext fields are read under a
 * lock on that context, and the nested accessors each read one named header, parameter, attribute
 * or session attribute.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.bizdef.KBizDefConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServletParameterLoader extends ServletInvocationDataHelper.ServletParameterErrorCounterDelegate {
   public static final String kHeaderParametersPrefix = "header.";
   public static final String kRequestParametersPrefix = "request.params.";
   public static final String kRequestAttributesPrefix = "request.attrs.";
   public static final String kSessionAttributesPrefix = "session.attrs.";
   /**
    * Key in the invocation's sync storage for the cached base request parameters.
    */
   private static final String kServlerPArameterLoaderCacheParams = "ServletParameterLoader.cache.params";
   private static final String kServletParameterLoaderCacheConfig = "ServletParameterLoader.cache.config";
   /**
    * Key for the cached watched parameters, which are dropped and rebuilt whenever the context's
    * watched list changes.
    */
   private static final Object kServlerPArameterLoaderCacheWatchedParams = "ServletParameterLoader.cache.watched";
   private static final Object kServlerPArameterLoaderCacheExtraParams = "ServletParameterLoader.cache.extra";
   private static final Object kServlerPArameterLoaderCachePostParams = "ServletParameterLoader.cache.post";
   /**
    * Key inside the cache-config map that holds a copy of the watched parameter list this
    * invocation last saw.
    */
   private static final Object kLastWatchedParameterList = "LastWatchedParameterList";
   private TransactionTraceController ttc;
   private String fContextKey;
   /**
    * Shared context holding the watched list, accessors, user ID accessor and encoding; every read
    * of those fields locks on it.
    */
   private LoaderContext fCurrentContext;
   /**
    * Both flags are set after construction and decide whether doWithWrappers adds the
    * header/cookie group and the POST group.
    */
   private boolean fLoadExtraParams = false;
   private boolean fLoadPostParams = false;
   protected IModuleFeedbackChannel fFeedback = null;
   protected boolean fDebugOut = false;
   protected static final Module kModule = new Module("ServletParameterLoader");
   /**
    * Destination map filled by putAll, so a key repeated in a later group overwrites the earlier
    * value.
    */
   private Map fParams;

   public ServletParameterLoader(IAgent agent, IModuleFeedbackChannel feedback, String context, Map params) {
      this.fFeedback = feedback;
      this.fParams = params;
      this.fDebugOut = feedback.isDebugEnabled();
      this.fContextKey = context;
      // The context is resolved once here, and this instance keeps that reference for its whole
      // life.
      this.fCurrentContext = LoaderContext.getContext(this.fContextKey);
      this.ttc = agent.IAgent_getTransactionTraceController();
   }

   public void setLoadExtraParams(boolean b) {
      this.fLoadExtraParams = b;
   }

   public void setLoadPostParams(boolean b) {
      this.fLoadPostParams = b;
   }

   /**
    * Reads all cache state in one synchronized block, builds the missing groups outside the lock
    * while the request is read reflectively, then locks again to store each group only if the slot
    * is still empty. It returns true whenever it finishes, and every request-access exception
    * propagates to the caller.
    */
   protected boolean doWithWrappers(InvocationData data, RequestWrapper rw, ServletWrapper sw) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, UnsupportedEncodingException {
      Map syncMap = null;
      Map myCachedParams = null;
      Map cacheConfig = null;
      boolean isCachedParamsSet = false;
      Map myCachedWatchedParams = null;
      boolean isCachedWatchedParametersSet = false;
      Map myCachedExtraParams = null;
      boolean isCachedExtraParamsSet = false;
      Map myCachedPostParams = null;
      boolean isCachedPostParamsSet = false;
      // Locking on the data object serializes this section with every other loader that works on
      // the same invocation.
      synchronized(data) {
         syncMap = (Map)data.getSyncStorage();
         if (syncMap == null) {
            syncMap = new HashMap(8);
            data.setSyncStorage(syncMap);
         }

         cacheConfig = (Map)syncMap.get("ServletParameterLoader.cache.config");
         if (cacheConfig == null) {
            cacheConfig = new HashMap(3);
            syncMap.put("ServletParameterLoader.cache.config", cacheConfig);
         }

         myCachedParams = (Map)syncMap.get("ServletParameterLoader.cache.params");
         isCachedParamsSet = myCachedParams != null;
         myCachedWatchedParams = (Map)syncMap.get(kServlerPArameterLoaderCacheWatchedParams);
         // When the context's watched list differs from the recorded one, the stale watched cache
         // is cleared so it is rebuilt with the current accessors. The check also records the new
         // list, and it takes the context lock while the data lock is held, so the lock order is
         // data then context.
         if (this.hasWatchParamsListChanged(cacheConfig)) {
            syncMap.put(kServlerPArameterLoaderCacheWatchedParams, null);
            myCachedWatchedParams = null;
         }

         isCachedWatchedParametersSet = myCachedWatchedParams != null;
         // The extra and POST caches are looked up only when their flags are on; otherwise their
         // "set" flags stay false and the values are never used.
         if (this.fLoadExtraParams) {
            myCachedExtraParams = (Map)syncMap.get(kServlerPArameterLoaderCacheExtraParams);
            isCachedExtraParamsSet = myCachedExtraParams != null;
         }

         if (this.fLoadPostParams) {
            myCachedPostParams = (Map)syncMap.get(kServlerPArameterLoaderCachePostParams);
            isCachedPostParamsSet = myCachedPostParams != null;
         }
      }

      // Built without holding the lock. If two threads both miss, both build a map, the first to
      // lock again stores its map, and the second keeps its own copy only for its own fParams.
      if (!isCachedParamsSet) {
         myCachedParams = new HashMap();
         this.addParameters(myCachedParams, rw, sw);
         synchronized(data) {
            Map cachedParams = (Map)syncMap.get("ServletParameterLoader.cache.params");
            if (cachedParams == null) {
               syncMap.put("ServletParameterLoader.cache.params", myCachedParams);
            }
         }
      }

      // Groups are merged in a fixed order (base, watched, extras, POST), and each later group
      // overwrites keys with the same name.
      this.fParams.putAll(myCachedParams);
      if (!isCachedWatchedParametersSet) {
         myCachedWatchedParams = new HashMap();
         this.addWatchedParameters(myCachedWatchedParams, rw);
         synchronized(data) {
            Map cachedWatchedParams = (Map)syncMap.get(kServlerPArameterLoaderCacheWatchedParams);
            if (cachedWatchedParams == null) {
               syncMap.put(kServlerPArameterLoaderCacheWatchedParams, myCachedWatchedParams);
            }
         }
      }

      this.fParams.putAll(myCachedWatchedParams);
      if (this.fLoadExtraParams) {
         if (!isCachedExtraParamsSet) {
            myCachedExtraParams = new HashMap();
            this.addExtraParameters(myCachedExtraParams, rw);
            synchronized(data) {
               Map cachedExtraParams = (Map)syncMap.get(kServlerPArameterLoaderCacheExtraParams);
               if (cachedExtraParams == null) {
                  syncMap.put(kServlerPArameterLoaderCacheExtraParams, myCachedExtraParams);
               }
            }
         }

         this.fParams.putAll(myCachedExtraParams);
      }

      if (this.fLoadPostParams) {
         // The method comes from the base group that addHttpMethod filled. The comparison is
         // case-sensitive, so only the exact string "POST" loads POST parameters.
         String method = (String)myCachedParams.get("HTTP Method");
         if (method.equals("POST")) {
            if (!isCachedPostParamsSet) {
               myCachedPostParams = new HashMap();
               this.addPostParameters(myCachedPostParams, rw);
               synchronized(data) {
                  Map cachedPostParams = (Map)syncMap.get(kServlerPArameterLoaderCachePostParams);
                  if (cachedPostParams == null) {
                     syncMap.put(kServlerPArameterLoaderCachePostParams, myCachedPostParams);
                  }
               }
            }

            this.fParams.putAll(myCachedPostParams);
         }
      }

      // Only a pass that runs through without throwing clears the error count kept by the base
      // class.
      this.resetErrorCount();
      return true;
   }

   /**
    * Returns true when no list has been recorded yet or when the arrays differ in any element, and
    * in that case it records the current list. For example, recorded {"a","b"} against current
    * {"a","b"} gives false, while current {"a","c"} gives true and replaces the record. The very
    * first call for an invocation always returns true.
    */
   private boolean hasWatchParamsListChanged(Map cacheConfig) {
      String[] lastWatcheParamList = (String[])cacheConfig.get(kLastWatchedParameterList);
      boolean result = true;
      synchronized(this.fCurrentContext) {
         String[] currentWatchedParamList = this.fCurrentContext.fWatchedParamList;
         if (lastWatcheParamList == null || !Arrays.equals(lastWatcheParamList, currentWatchedParamList)) {
            // The clone keeps the recorded copy separate from the context's array, so later
            // changes to the array are still detected.
            cacheConfig.put(kLastWatchedParameterList, currentWatchedParamList.clone());
            return result;
         }

         result = false;
      }

      return result;
   }

   /**
    * Adds the user ID first, then asks each accessor in the context for a value, skipping null
    * results. Values are stored under the accessor's parameter name, so two accessors with the
    * same name leave the one met later in the iteration. Accessors of any other type are ignored.
    */
   private void addWatchedParameters(Map params, RequestWrapper rw) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
      this.addUserID(rw, params);
      String paramName = null;
      String value = null;
      IServletRequestHelper helper = null;
      // The context lock is held for the whole iteration so the accessor map is read consistently
      // while other code that locks the context might change it.
      synchronized(this.fCurrentContext) {
         Iterator i = this.fCurrentContext.fAccessors.entrySet().iterator();

         while(true) {
            if (!i.hasNext()) {
               break;
            }

            Map.Entry e = (Map.Entry)i.next();
            Object accessor = e.getValue();
            if (accessor instanceof LoaderContext.IParameterAccessor) {
               value = ((LoaderContext.IParameterAccessor)accessor).IParameterAccessor_accessParameter(rw, this.fCurrentContext.fCharEncoding);
               if (value != null) {
                  paramName = ((LoaderContext.IParameterAccessor)accessor).IParameterAccessor_getParameterName();
                  params.put(paramName, value);
               }
            } else if (accessor instanceof IDirectParameterAccessor) {
               Object request = rw.getObject();
               // The helper is created only when a direct accessor is actually found, from the
               // request object's own class loader, and is then reused for the rest of the loop.
               if (helper == null) {
                  helper = ServletHelperFactory.getServletHelper(request.getClass().getClassLoader(), this.fFeedback);
               }

               // A direct accessor receives the raw request and the values collected so far,
               // including the User ID and the results of earlier accessors.
               value = ((IDirectParameterAccessor)accessor).IParameterAccessor_accessParameter(helper, request, null, params);
               if (value != null) {
                  paramName = ((IDirectParameterAccessor)accessor).IParameterAccessor_getParameterName();
                  params.put(paramName, value);
               }
            }
         }
      }
   }

   private void addExtraParameters(Map cachedExtraParams, RequestWrapper rw) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, UnsupportedEncodingException {
      this.addHeaderParamMap(rw, cachedExtraParams);
      this.addCookieParamMap(rw, cachedExtraParams);
   }

   /**
    * Does nothing if a header map is already stored under the key. Otherwise it copies every
    * header except cookie and host, comparing names trimmed and lowercased. An x-wtg-info header
    * is set aside for separate parsing instead of being copied, and if several headers carry that
    * name, only the last one read is kept.
    */
   private void addHeaderParamMap(RequestWrapper request, Map parameters) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, UnsupportedEncodingException {
      Map headersMap = (Map)parameters.get("introscope.agent.HttpServletTracer.headerParameters");
      String xWTGParam = null;
      if (headersMap == null) {
         headersMap = new HashMap();
         Enumeration headerNames = request.getHeaderNames();
         if (headerNames != null) {
            while(headerNames.hasMoreElements()) {
               String headerKey = (String)headerNames.nextElement();
               if (headerKey != null && !headerKey.toString().trim().toLowerCase().equals("cookie") && !headerKey.toString().trim().toLowerCase().equals("host")) {
                  String headerValue = request.getHeader(headerKey);
                  if (headerKey.toString().trim().toLowerCase().equals("x-wtg-info")) {
                     xWTGParam = headerValue;
                  } else {
                     headersMap.put(headerKey, headerValue);
                  }
               }
            }
         }

         if (xWTGParam != null) {
            Map xWTGInfoParamMap = new HashMap();
            int startIndex = 0;
            // The lowercased value is checked against the prefix. If text follows the prefix, that
            // remainder is kept for parsing; if the value is only the prefix, startIndex is reset
            // to 0.
            if (xWTGParam.toLowerCase().startsWith(KBizDefConstants.kBizXWTGINFOHeaderStartValue)) {
               startIndex += KBizDefConstants.kBizXWTGINFOHeaderStartValue.length();
               if (startIndex < xWTGParam.length()) {
                  xWTGParam = xWTGParam.substring(startIndex);
               } else {
                  startIndex = 0;
               }
            }

            // startIndex is nonzero only after a prefix match with text after it. In any other
            // case the x-wtg-info value is dropped, and when it is parsed the result is stored
            // under "XWTG" only if it is non-empty.
            if (startIndex > 0) {
               TomcatUtil.parseParameters(xWTGInfoParamMap, xWTGParam, "US-ASCII");
               if (xWTGInfoParamMap != null && xWTGInfoParamMap.size() > 0) {
                  parameters.put("XWTG", xWTGInfoParamMap);
               }
            }
         }

         // An empty header map is not stored, so a present key always means at least one header
         // was captured.
         if (headersMap.size() > 0) {
            parameters.put("introscope.agent.HttpServletTracer.headerParameters", headersMap);
         }
      }

   }

   /**
    * Cookies come back as plain Objects, so each cookie's name and value are read by reflection on
    * its own class. Null cookies and cookies with a null name or value are skipped, and for a
    * repeated name the later cookie wins. The map is stored only when it is non-empty.
    */
   private void addCookieParamMap(RequestWrapper request, Map parameters) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      Map cookiesMap = (Map)parameters.get("introscope.agent.HttpServletTracer.cookieParameters");
      if (cookiesMap == null) {
         cookiesMap = new HashMap();
         Object[] cookies = request.getCookies();
         if (cookies != null) {
            for(int i = 0; i < cookies.length; ++i) {
               if (cookies[i] != null) {
                  Class cookieClass = cookies[i].getClass();
                  Method method = cookieClass.getMethod("getName", (Class[])null);
                  String cookieKey = (String)method.invoke(cookies[i], (Object[])null);
                  method = cookieClass.getMethod("getValue", (Class[])null);
                  String cookieValue = (String)method.invoke(cookies[i], (Object[])null);
                  if (cookieKey != null && cookieValue != null) {
                     cookiesMap.put(cookieKey, cookieValue);
                  }
               }
            }
         }

         if (cookiesMap.size() > 0) {
            parameters.put("introscope.agent.HttpServletTracer.cookieParameters", cookiesMap);
         }
      }

   }

   /**
    * Stores the map the wrapper returns as it is, without copying, and only when it is non-null
    * and non-empty.
    */
   private void addPostParameters(Map parameters, RequestWrapper request) throws ClassNotFoundException, IllegalAccessException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException {
      Map postParamMap = request.getPostParameterMap();
      if (postParamMap != null && postParamMap.size() > 0) {
         parameters.put("introscope.agent.HttpServletTracer.postParameters", postParamMap);
      }
   }

   /**
    * The throwable's toString goes into the error message, and the full throwable is passed to the
    * verbose channel.
    */
   protected void onError(Throwable t) {
      this.fFeedback.error(new StringBuffer().append("An error occurred while loading paramters from servlet: ").append(t).toString());
      this.fFeedback.verbose(t);
   }

   protected void onMaxErrorLimitReached() {
   }

   /**
    * Builds the base group, whose keys are all distinct. Session ID is added only when the trace
    * controller reports session ID propagation enabled, and HTTP Method added here is what
    * doWithWrappers later checks to decide on POST loading.
    */
   private void addParameters(Map cachedParams, RequestWrapper rw, ServletWrapper sw) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      this.addContextPath(rw, cachedParams);
      this.addScheme(rw, cachedParams);
      this.addServerName(rw, cachedParams);
      this.addServerPort(rw, cachedParams);
      this.addURL(rw, cachedParams);
      this.addURLQuery(rw, cachedParams);
      this.addReferingURLHeader(rw, cachedParams);
      this.addCorGuid(rw, cachedParams);
      if (this.ttc.isSessionIdPropagationEnabled()) {
         this.addSessionID(rw, cachedParams);
      }

      this.addServletContextName(sw, rw, cachedParams);
      this.addHttpMethod(rw, cachedParams);
   }

   private void addServletContextName(ServletWrapper sw, RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String appName = rw.getApplicationNameFromServlet(sw);
      if (appName != null) {
         cachedParams.put("Application Name", appName);
      }

   }

   private void addCorGuid(RequestWrapper rw, Map cachedParams) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
      // Reads the request attribute with a null encoding, so the request's character encoding is
      // left unchanged.
      RequestGetAttributeAccessor accessor = new RequestGetAttributeAccessor("x-wily-guid");
      String guid = accessor.IParameterAccessor_accessParameter(rw, null);
      // A GUID of "0" is treated the same as no GUID.
      if (guid != null && !guid.equals("0")) {
         cachedParams.put("CorGUID", guid);
      }

   }

   private void addReferingURLHeader(RequestWrapper rw, Map cachedParams) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
      GetHeaderAccessor accessor = new GetHeaderAccessor("Referer");
      String referringURL = accessor.IParameterAccessor_accessParameter(rw, null);
      if (referringURL != null) {
         cachedParams.put("Refering URL", referringURL);
      }

   }

   private void addURLQuery(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String queryString = rw.getQueryString();
      if (queryString != null) {
         cachedParams.put("URL Query", queryString);
      }

   }

   private void addURL(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String url = rw.getRequestURI();
      if (url != null) {
         cachedParams.put("URL", url);
      }

   }

   private void addUserID(RequestWrapper rw, Map cachedParams) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
      // The user ID accessor is read under the context lock, and a null accessor means no User ID
      // is added.
      synchronized(this.fCurrentContext) {
         if (this.fCurrentContext.fUserIdAccessor != null) {
            String userID = this.fCurrentContext.fUserIdAccessor.IUserIDAccessor_accessUserID(rw);
            if (userID != null) {
               cachedParams.put("User ID", userID);
            }
         }

      }
   }

   private void addSessionID(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      // Passing false means no session is created. Without a session, the ID the client asked for
      // is used instead, if one was sent.
      SessionWrapper session = rw.getSession(false);
      if (session == null) {
         String requestedSessionId = rw.getRequestedSessionId();
         if (requestedSessionId != null) {
            cachedParams.put("Session ID", requestedSessionId.toString());
         }

      } else {
         String sessionId = session.getId();
         cachedParams.put("Session ID", sessionId.toString());
      }
   }

   private void addServerPort(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      // The port is always stored, as a decimal string; for example, 8080 becomes "8080".
      String serverPort = Integer.toString(rw.getServerPort());
      cachedParams.put("Server Port", serverPort);
   }

   private void addServerName(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String serverName = rw.getServerName();
      if (serverName != null) {
         cachedParams.put("Server Name", serverName);
      }

   }

   private void addScheme(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String scheme = rw.getScheme();
      if (scheme != null) {
         cachedParams.put("Scheme", scheme);
      }

   }

   private void addHttpMethod(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String method = rw.getHttpMethod();
      if (method != null) {
         cachedParams.put("HTTP Method", method);
      }

   }

   private void addContextPath(RequestWrapper rw, Map cachedParams) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String contextPath = rw.getContextPath();
      if (contextPath != null) {
         cachedParams.put("Context Path", contextPath);
      }

   }

   /**
    * Uses the request's remote user as the user ID.
    */
   static final class GetRemoteUserUserIDAccessor implements LoaderContext.IUserIDAccessor {
      public String IUserIDAccessor_accessUserID(RequestWrapper request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         return request.getRemoteUser();
      }
   }

   /**
    * Takes the user ID from a named header, applying the configured encoding before the read.
    */
   static final class GetHeaderUserIDAccessor extends GetHeaderAccessor implements LoaderContext.IUserIDAccessor {
      private String fEncoding;

      public GetHeaderUserIDAccessor(String key, String encoding) {
         super(key);
         this.fEncoding = encoding;
      }

      public String IUserIDAccessor_accessUserID(RequestWrapper request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         return this.IParameterAccessor_accessParameter(request, this.fEncoding);
      }
   }

   /**
    * Builds the label passed to the base class as "httprequest.header." plus the key; for example,
    * "Referer" gives "httprequest.header.Referer".
    */
   static class GetHeaderAccessor extends LoaderContext.AParameterAccessor {
      private final String fHeaderName;

      public GetHeaderAccessor(String key) {
         super(new StringBuffer().append("httprequest.header.").append(key).toString());
         this.fHeaderName = key;
      }

      public String IParameterAccessor_accessParameter(RequestWrapper request, String encoding) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         // The encoding is applied to the request only when one is given, so a null encoding keeps
         // the request's current setting.
         if (encoding != null) {
            request.setCharacterEncoding(encoding);
         }

         return request.getHeader(this.fHeaderName);
      }
   }

   /**
    * Takes the user ID from a session attribute and always passes a null encoding.
    */
   static final class SessionGetAttributeUserIdAccessor extends SessionGetAttributeAccessor implements LoaderContext.IUserIDAccessor {
      public SessionGetAttributeUserIdAccessor(String key) {
         super(key);
      }

      public String IUserIDAccessor_accessUserID(RequestWrapper request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         return this.IParameterAccessor_accessParameter(request, null);
      }
   }

   /**
    * The encoding is set before getParameter because, in the servlet API, it only takes effect if
    * set before the parameters are parsed.
    */
   static class RequestGetParameterAccessor extends LoaderContext.AParameterAccessor {
      private final String fParameterName;

      public RequestGetParameterAccessor(String key) {
         super(new StringBuffer().append("httprequest.parameter.").append(key).toString());
         this.fParameterName = key;
      }

      public String IParameterAccessor_accessParameter(RequestWrapper request, String encoding) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         if (encoding != null) {
            request.setCharacterEncoding(encoding);
         }

         return request.getParameter(this.fParameterName);
      }
   }

   /**
    * Reads one request attribute, labeled with "httprequest.attribute." plus the key.
    */
   static class RequestGetAttributeAccessor extends LoaderContext.AParameterAccessor {
      private String fAttributeName;

      public RequestGetAttributeAccessor(String key) {
         super(new StringBuffer().append("httprequest.attribute.").append(key).toString());
         this.fAttributeName = key;
      }

      public String IParameterAccessor_accessParameter(RequestWrapper request, String encoding) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         if (encoding != null) {
            request.setCharacterEncoding(encoding);
         }

         return request.getAttribute(this.fAttributeName);
      }
   }

   /**
    * Reads one session attribute without creating a session, returning null when there is no
    * session or no value.
    */
   static class SessionGetAttributeAccessor extends LoaderContext.AParameterAccessor {
      private final String fName;

      public SessionGetAttributeAccessor(String key) {
         super(new StringBuffer().append("httpsession.attribute.").append(key).toString());
         this.fName = key;
      }

      public String IParameterAccessor_accessParameter(RequestWrapper request, String encoding) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
         SessionWrapper session = request.getSession(false);
         if (session == null) {
            return null;
         } else {
            Object value;
            try {
               value = session.getAttribute(this.fName);
            } catch (NoSuchMethodException ex) {
               // older session API only offers getValue
               value = session.getValue(this.fName);
            }

            // Non-string attribute values are turned into text with toString.
            return value == null ? null : value.toString();
         }
      }
   }
}
