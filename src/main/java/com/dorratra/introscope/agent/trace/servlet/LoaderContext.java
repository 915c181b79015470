/*
 * Keeps one LoaderContext per named context in a shared static map; each holds the accessors that
 * read the user id, headers, request parameters, request attributes and session attributes from a
 * servlet request. initializeContext creates that map, and getContext creates and caches an entry
 * on first use. The list setters lock the context and compare a string form of their arguments
 * with the one last recorded in fWatchedParamList. On a change they drop every accessor under one
 * key prefix and register new ones, while the user id setters replace a single accessor field
 * instead. The non-direct setters build ServletParameterLoader accessors that take a
 * RequestWrapper, and the direct setters build nested accessors that call an IServletRequestHelper
 * on a raw request object.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class LoaderContext {
   /**
    * Slots of fWatchedParamList; each records the argument string last applied by one kind of
    * setter, and the direct and non-direct setters of the same kind share a slot.
    */
   private static final int kHeaderParamIdx = 0;
   private static final int kRequestParamIdx = 1;
   private static final int kRequestAttrIdx = 2;
   private static final int kSessionAttrIdx = 3;
   private static final int kUserMethodKeyIdx = 4;
   /**
    * Number of slots, used as the array size and as the bound of the initialising loop in
    * getContext.
    */
   private static final int kWatchedParamListNum = 5;
   private static final String kHttpSessionGetAttributeValue = "HttpSession.getAttribute";
   private static final String kUserIDMethodGetValueValue = "HttpSession.getValue";
   private static final String kHttpServletRequestGetHeaderValue = "HttpServletRequest.getHeader";
   private static final Module kModule = new Module("LoaderCOntext");
   private static final String kUserIDMethodGetRemoteUserValue = "HttpServletRequest.getRemoteUser";
   /**
    * Maps a prefixed key such as "header.Host" or "httprequest.parameter.id" to its accessor;
    * every write happens inside a setter holding the context's lock.
    */
   final HashMap fAccessors = new HashMap();
   /**
    * Filled with empty strings by getContext; a setter returns early when its new argument string
    * equals the stored one.
    */
   final String[] fWatchedParamList = new String[kWatchedParamListNum];
   /**
    * Set by setLoadUserId; each branch there assigns an accessor, so after a call that gets past
    * the early return it is never null.
    */
   LoaderContext.IUserIDAccessor fUserIdAccessor = null;
   /**
    * Set by setDirectLoadUserId and handed out by getUserIdAccessor.
    */
   IDirectUserIDAccessor fDirectUserIdAccessor = null;
   /**
    * Read when a header user id accessor is built, so setCharEncoding must run before the user id
    * setter for that accessor to capture the encoding.
    */
   String fCharEncoding = null;
   /**
    * Volatile so the map installed by initializeContext is seen by all threads; null until
    * initializeContext runs.
    */
   static volatile Map sContextMap;

   public IDirectUserIDAccessor getUserIdAccessor() {
      return this.fDirectUserIdAccessor;
   }

   public Object getAccessor(Object name) {
      return this.fAccessors.get(name);
   }

   /**
    * Returns the map's live key set, not a copy, so the setters can change it while a caller
    * iterates.
    */
   public Set getAccessoryKeys() {
      return this.fAccessors.keySet();
   }

   public String getEncoding() {
      return this.fCharEncoding;
   }

   /**
    * Must run before getContext, which reads sContextMap without a null check. Uses the agent's
    * concurrent map when a factory is available, otherwise a synchronized HashMap.
    */
   public static void initializeContext(IAgent agent) {
      IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
      if(mapFactory != null) {
         sContextMap = mapFactory.getConcurrentMap("ServletContextMapCache");
      } else {
         sContextMap = Collections.synchronizedMap(new HashMap());
      }

   }

   /**
    * Looks up the context by name and, when it is absent, builds one with every watched slot set
    * to the empty string. No setter's argument string is ever empty, so the first call of each
    * setter always applies its arguments.
    */
   public static LoaderContext getContext(String contextName) {
      LoaderContext result = (LoaderContext)sContextMap.get(contextName);
      if(result == null) {
         result = new LoaderContext();

         for(int i = 0; i < kWatchedParamListNum; ++i) {
            result.fWatchedParamList[i] = "";
         }

         // Caps the cache at 10 contexts. Past that, the assertion is given false and the new
         // context is returned without being stored, so each later call for that name builds
         // another fresh, unconfigured context.
         if(sContextMap.size() < 10) {
            LoaderContext value = (LoaderContext)sContextMap.put(contextName, result);
            if(value != null) {
               result = value;
            }
         } else {
            Assertion.wilyAssert(false);
         }
      }

      return result;
   }

   /**
    * Builds the key "method,key" with null parts left empty. For example, getHeader with key
    * X-User gives "HttpServletRequest.getHeader,X-User", and null for both gives ",". Method names
    * are matched case-insensitively; a null name, an unknown name, or a header or session method
    * with a null key installs NoUserIDAccessor and reports through feedback.
    */
   public static void setLoadUserId(IModuleFeedbackChannel feedback, String contextName, String methodName, String key) {
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      // Locking the context makes the compare, record and replace of the accessor one step against
      // other setters on the same context.
      synchronized(ctx) {
         LoaderContext.IUserIDAccessor newAccessor = null;
         StringBuffer b = new StringBuffer();
         if(methodName != null) {
            b.append(methodName);
         }

         b.append(",");
         if(key != null) {
            b.append(key);
         }

         String testStr = b.toString();
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using user id: ").append(testStr).toString());
         }

         // This slot is shared with setDirectLoadUserId, so an identical string recorded by either
         // method ends the call here.
         if(ctx.fWatchedParamList[kUserMethodKeyIdx].equals(testStr)) {
            return;
         }

         // Recorded before the accessor is chosen, so a call that ends with an error accessor
         // still counts as applied, and a repeat with the same arguments does nothing.
         ctx.fWatchedParamList[kUserMethodKeyIdx] = testStr;
         if(methodName == null) {
            newAccessor = new LoaderContext.NoUserIDAccessor();
            feedback.warn("Agent_Transaction_Trace_UserID_Not_Configured");
         } else if(methodName.equalsIgnoreCase("HttpServletRequest.getRemoteUser")) {
            newAccessor = new ServletParameterLoader.GetRemoteUserUserIDAccessor();
         } else if(methodName.equalsIgnoreCase("HttpServletRequest.getHeader")) {
            if(key == null) {
               newAccessor = new LoaderContext.NoUserIDAccessor();
               feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
            } else {
               // Captures the encoding in effect at this moment; a later setCharEncoding does not
               // reach this accessor.
               newAccessor = new ServletParameterLoader.GetHeaderUserIDAccessor(key, ctx.fCharEncoding);
            }
         } else if(methodName.equalsIgnoreCase("HttpSession.getValue") || methodName.equalsIgnoreCase("HttpSession.getAttribute")) {
            if(key == null) {
               newAccessor = new LoaderContext.NoUserIDAccessor();
               feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
            } else {
               newAccessor = new ServletParameterLoader.SessionGetAttributeUserIdAccessor(key);
            }
         } else {
            newAccessor = new LoaderContext.NoUserIDAccessor();
            feedback.error("Agent_Transaction_Trace_UserID_Unknown_Method");
         }

         ctx.fUserIdAccessor = newAccessor;
      }

   }

   /**
    * Turns the keys into their list string, e.g. {"a","b"} gives "[a, b]", and stops if that
    * matches the session slot. Otherwise it removes every accessor under "session.attrs." and
    * registers one per key, keyed as the prefix plus the key.
    */
   public static void setLoadSessionAttributes(IModuleFeedbackChannel feedback, String contextName, String[] keys) {
      String testStr = Arrays.asList(keys).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kSessionAttrIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kSessionAttrIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using session attributes: ").append(testStr).toString());
         }

         // Removal comes first so keys dropped from the new list do not linger; a duplicate key in
         // the array overwrites its own entry.
         removeAccessors(ctx, "session.attrs.");
         if(keys != null && keys.length > 0) {
            for(int i = 0; i < keys.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("session.attrs.").append(keys[i]).toString(), new ServletParameterLoader.SessionGetAttributeAccessor(keys[i]));
            }
         }

      }
   }

   /**
    * A null or empty string returns without touching the context, so the existing session
    * accessors stay; otherwise the string goes through StringUtils.parseList with a comma
    * delimiter to the array form.
    */
   public static void setLoadSessionAttributes(IModuleFeedbackChannel feedback, String contextName, String keys) {
      if(keys != null && keys.length() > 0) {
         String[] atts = StringUtils.parseList(keys, ",");
         setLoadSessionAttributes(feedback, contextName, atts);
      }
   }

   /**
    * Same flow as the session form, using the request attribute slot and the "request.attrs."
    * prefix.
    */
   public static void setLoadRequestAttributes(IModuleFeedbackChannel feedback, String contextName, String[] keys) {
      String testStr = Arrays.asList(keys).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kRequestAttrIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kRequestAttrIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using request attributes: ").append(testStr).toString());
         }

         removeAccessors(ctx, "request.attrs.");
         if(keys != null && keys.length > 0) {
            for(int i = 0; i < keys.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("request.attrs.").append(keys[i]).toString(), new ServletParameterLoader.RequestGetAttributeAccessor(keys[i]));
            }
         }

      }
   }

   /**
    * A null or empty string leaves the current request attribute accessors in place.
    */
   public static void setLoadRequestAttributes(IModuleFeedbackChannel feedback, String contextName, String keys) {
      if(keys != null && keys.length() > 0) {
         String[] atts = StringUtils.parseList(keys, ",");
         setLoadRequestAttributes(feedback, contextName, atts);
      }
   }

   /**
    * Same flow, using the request parameter slot and the "request.params." prefix.
    */
   public static void setLoadRequestParams(IModuleFeedbackChannel feedback, String contextName, String[] params) {
      String testStr = Arrays.asList(params).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kRequestParamIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kRequestParamIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using request parameters: ").append(testStr).toString());
         }

         removeAccessors(ctx, "request.params.");
         if(params != null && params.length > 0) {
            for(int i = 0; i < params.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("request.params.").append(params[i]).toString(), new ServletParameterLoader.RequestGetParameterAccessor(params[i]));
            }
         }

      }
   }

   /**
    * A null or empty string leaves the current request parameter accessors in place.
    */
   public static void setLoadRequestParams(IModuleFeedbackChannel feedback, String contextName, String params) {
      if(params != null && params.length() > 0) {
         String[] paramsArray = StringUtils.parseList(params, ",");
         setLoadRequestParams(feedback, contextName, paramsArray);
      }
   }

   /**
    * Same flow, using the header slot and the "header." prefix; for example, {"Host"} registers
    * "header.Host".
    */
   public static void setLoadHeaderParams(IModuleFeedbackChannel feedback, String contextName, String[] params) {
      String testStr = Arrays.asList(params).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kHeaderParamIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kHeaderParamIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using headers: ").append(testStr).toString());
         }

         removeAccessors(ctx, "header.");
         if(params != null && params.length > 0) {
            for(int i = 0; i < params.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("header.").append(params[i]).toString(), new ServletParameterLoader.GetHeaderAccessor(params[i]));
            }
         }

      }
   }

   /**
    * A null or empty string leaves the current header accessors in place.
    */
   public static void setLoadHeaderParams(IModuleFeedbackChannel feedback, String contextName, String params) {
      if(params != null && params.length() > 0) {
         String[] paramsArray = StringUtils.parseList(params, ",");
         setLoadHeaderParams(feedback, contextName, paramsArray);
      }
   }

   /**
    * Only stores the encoding: accessors already built keep the value they captured, and feedback
    * is not used.
    */
   public static void setCharEncoding(IModuleFeedbackChannel feedback, String contextName, String charencoding) {
      LoaderContext ctx = getContext(contextName);
      synchronized(ctx) {
         ctx.fCharEncoding = charencoding;
      }
   }

   /**
    * Mirrors setLoadUserId but fills fDirectUserIdAccessor with the nested direct accessors.
    * Because it shares the user id slot, a call after setLoadUserId with identical arguments
    * returns early and leaves the direct accessor as it was.
    */
   public static void setDirectLoadUserId(IModuleFeedbackChannel feedback, String contextName, String methodName, String key) {
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         IDirectUserIDAccessor newAccessor = null;
         StringBuffer b = new StringBuffer();
         if(methodName != null) {
            b.append(methodName);
         }

         b.append(",");
         if(key != null) {
            b.append(key);
         }

         String testStr = b.toString();
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using user id: ").append(testStr).toString());
         }

         if(ctx.fWatchedParamList[kUserMethodKeyIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kUserMethodKeyIdx] = testStr;
         if(methodName == null) {
            newAccessor = new LoaderContext.NoUserIDAccessor();
            feedback.warn("Agent_Transaction_Trace_UserID_Not_Configured");
         } else if(methodName.equalsIgnoreCase("HttpServletRequest.getRemoteUser")) {
            newAccessor = new LoaderContext.GetDirectRemoteUserUserIDAccessor();
         } else if(methodName.equalsIgnoreCase("HttpServletRequest.getHeader")) {
            if(key == null) {
               newAccessor = new LoaderContext.NoUserIDAccessor();
               feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
            } else {
               newAccessor = new LoaderContext.GetDirectHeaderUserIDAccessor(key, ctx.fCharEncoding);
            }
         } else if(methodName.equalsIgnoreCase("HttpSession.getValue") || methodName.equalsIgnoreCase("HttpSession.getAttribute")) {
            if(key == null) {
               newAccessor = new LoaderContext.NoUserIDAccessor();
               feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
            } else {
               newAccessor = new LoaderContext.SessionDirectGetAttributeUserIdAccessor(key);
            }
         } else {
            newAccessor = new LoaderContext.NoUserIDAccessor();
            feedback.error("Agent_Transaction_Trace_UserID_Unknown_Method");
         }

         ctx.fDirectUserIdAccessor = newAccessor;
      }

   }

   /**
    * Same flow as setLoadSessionAttributes with the "httpsession.attribute." prefix. It shares the
    * session slot with that method, so after either runs with a given key list, the other returns
    * early for the same list.
    */
   public static void setDirectLoadSessionAttributes(IModuleFeedbackChannel feedback, String contextName, String[] keys) {
      String testStr = Arrays.asList(keys).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kSessionAttrIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kSessionAttrIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using session attributes: ").append(testStr).toString());
         }

         // This prefix differs from "session.attrs.", so entries made by the non-direct form stay
         // in the map.
         removeAccessors(ctx, "httpsession.attribute.");
         if(keys != null && keys.length > 0) {
            for(int i = 0; i < keys.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("httpsession.attribute.").append(keys[i]).toString(), new LoaderContext.SessionDirectGetAttributeAccessor(keys[i]));
            }
         }

      }
   }

   /**
    * Same flow with the request attribute slot, shared with setLoadRequestAttributes, and the
    * "httprequest.attribute." prefix.
    */
   public static void setDirectLoadRequestAttributes(IModuleFeedbackChannel feedback, String contextName, String[] keys) {
      String testStr = Arrays.asList(keys).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kRequestAttrIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kRequestAttrIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using request attributes: ").append(testStr).toString());
         }

         removeAccessors(ctx, "httprequest.attribute.");
         if(keys != null && keys.length > 0) {
            for(int i = 0; i < keys.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("httprequest.attribute.").append(keys[i]).toString(), new LoaderContext.RequestDirectGetAttributeAccessor(keys[i]));
            }
         }

      }
   }

   /**
    * Registers RequestDirectGetParameterAccessor entries, which read a supplied parameter map
    * rather than calling the helper; the slot is shared with setLoadRequestParams.
    */
   public static void setDirectLoadRequestParams(IModuleFeedbackChannel feedback, String contextName, String[] params) {
      String testStr = Arrays.asList(params).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kRequestParamIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kRequestParamIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using request parameters: ").append(testStr).toString());
         }

         removeAccessors(ctx, "httprequest.parameter.");
         if(params != null && params.length > 0) {
            for(int i = 0; i < params.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("httprequest.parameter.").append(params[i]).toString(), new LoaderContext.RequestDirectGetParameterAccessor(params[i]));
            }
         }

      }
   }

   /**
    * Same flow with the header slot, shared with setLoadHeaderParams, and the
    * "httprequest.header." prefix.
    */
   public static void setDirectLoadHeaderParams(IModuleFeedbackChannel feedback, String contextName, String[] params) {
      String testStr = Arrays.asList(params).toString();
      LoaderContext ctx = getContext(contextName);
      boolean debugOut = feedback.isDebugEnabled();
      synchronized(ctx) {
         if(ctx.fWatchedParamList[kHeaderParamIdx].equals(testStr)) {
            return;
         }

         ctx.fWatchedParamList[kHeaderParamIdx] = testStr;
         if(debugOut) {
            feedback.debug(kModule, (new StringBuffer()).append(contextName).append(": Using headers: ").append(testStr).toString());
         }

         removeAccessors(ctx, "httprequest.header.");
         if(params != null && params.length > 0) {
            for(int i = 0; i < params.length; ++i) {
               ctx.fAccessors.put((new StringBuffer()).append("httprequest.header.").append(params[i]).toString(), new LoaderContext.GetDirectHeaderAccessor(params[i]));
            }
         }

      }
   }

   /**
    * Walks the entry set with an explicit iterator so entries can be removed during the walk;
    * callers hold the context lock. startsWith is literal, e.g. "header." removes "header.Host"
    * but not "httprequest.header.Host".
    */
   private static void removeAccessors(LoaderContext ctx, String prefix) {
      Iterator i = ctx.fAccessors.entrySet().iterator();

      while(i.hasNext()) {
         Map.Entry e = (Map.Entry)i.next();
         String key = (String)e.getKey();
         if(key.startsWith(prefix)) {
            i.remove();
         }
      }

   }
   
   /**
    * Installed when the user id is missing or misconfigured; both lookup methods return null, so
    * one class serves either accessor family.
    */
   final static class NoUserIDAccessor implements IUserIDAccessor, IDirectUserIDAccessor {
      public String IUserIDAccessor_accessUserID(RequestWrapper request) {
         return null;
      }

   public String IUserIDAccessor_accessUserID(IServletRequestHelper requestWrapper, Object request) {
      return null;
   }
   }

   /**
    * Contract for the non-direct user id accessors chosen by setLoadUserId; implementations may
    * throw the listed reflection exceptions.
    */
   static interface IUserIDAccessor {
      String IUserIDAccessor_accessUserID(RequestWrapper request) 
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException;
   }

   /**
    * Contract for named accessors that read one value from a RequestWrapper using the given
    * encoding.
    */
   static interface IParameterAccessor {
      String IParameterAccessor_getParameterName();

      String IParameterAccessor_accessParameter(RequestWrapper request, String encoding) 
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException;
   }

   /**
    * Returns whatever the helper reports as the remote user of the raw request.
    */
   private static final class GetDirectRemoteUserUserIDAccessor implements IDirectUserIDAccessor {
      public String IUserIDAccessor_accessUserID(IServletRequestHelper h, Object request) {
         return h.getRemoteUser(request);
      }
   }

   /**
    * Reuses the header lookup for the user id, passing null for the context and the parameter map,
    * neither of which the header lookup reads.
    */
   private static final class GetDirectHeaderUserIDAccessor extends LoaderContext.GetDirectHeaderAccessor implements IDirectUserIDAccessor {
      private String fEncoding;

      public GetDirectHeaderUserIDAccessor(String key, String encoding) {
         super(key);
         this.fEncoding = encoding;
      }

      public String IUserIDAccessor_accessUserID(IServletRequestHelper h, Object request) {
         return this.IParameterAccessor_accessParameter(h, request, null, null);
      }
   }

   /**
    * Its name is "httprequest.header." plus the header, the same key setDirectLoadHeaderParams
    * stores it under; ctx and parameterMap are ignored.
    */
   private static class GetDirectHeaderAccessor extends LoaderContext.ADirectParameterAccessor {
      private final String fHeaderName;

      public GetDirectHeaderAccessor(String key) {
         super("httprequest.header." + key);
         this.fHeaderName = key;
      }

      public String IParameterAccessor_accessParameter(IServletRequestHelper h, Object request, LoaderContext ctx, Map parameterMap) {
         return h.getHeader(request, this.fHeaderName);
      }
   }

   /**
    * Reads the user id as a session attribute through the parent lookup, which does not use the
    * null context and map passed in.
    */
   private static final class SessionDirectGetAttributeUserIdAccessor extends LoaderContext.SessionDirectGetAttributeAccessor implements IDirectUserIDAccessor {
      public SessionDirectGetAttributeUserIdAccessor(String key) {
         super(key);
      }

      public String IUserIDAccessor_accessUserID(IServletRequestHelper h, Object request) {
         return this.IParameterAccessor_accessParameter(h, request, null, null);
      }
   }

   private static class RequestDirectGetParameterAccessor extends LoaderContext.ADirectParameterAccessor {
      private final String fParameterName;

      public RequestDirectGetParameterAccessor(String key) {
         super("httprequest.parameter." + key);
         this.fParameterName = key;
      }

      /**
       * parameterMap must not be null, and its values are String arrays. The first value is
       * returned, or null when the name is absent or its array is empty; for example, {"id":
       * ["7","8"]} gives "7".
       */
      public String IParameterAccessor_accessParameter(IServletRequestHelper s, Object request, LoaderContext ctx, Map parameterMap) {
         String[] values = (String[])parameterMap.get(this.fParameterName);
         return values != null && values.length != 0?values[0]:null;
      }
   }

   private static class RequestDirectGetAttributeAccessor extends LoaderContext.ADirectParameterAccessor {
      private String fAttributeName;

      public RequestDirectGetAttributeAccessor(String name) {
         super("httprequest.attribute." + name);
         this.fAttributeName = name;
      }

      /**
       * Reads a request attribute through the helper; ctx and parameterMap are ignored.
       */
      public String IParameterAccessor_accessParameter(IServletRequestHelper t, Object request, LoaderContext ctx, Map parameterMap) {
         return t.getAttribute(request, this.fAttributeName);
      }
   }

   private static class SessionDirectGetAttributeAccessor extends LoaderContext.ADirectParameterAccessor {
      private final String fName;

      public SessionDirectGetAttributeAccessor(String key) {
         super("httpsession.attribute." + key);
         this.fName = key;
      }

      /**
       * Asks the helper for the session with false as the flag and returns null when none comes
       * back; otherwise it returns the named attribute from that session.
       */
      public String IParameterAccessor_accessParameter(IServletRequestHelper t, Object request, LoaderContext ctx, Map parameterMap) {
         String value = null;
         Object session = t.getSession(false, request);
         if(session != null) {
            value = t.getSessionAttribute(session, this.fName);
         }

         return value;
      }
   }

   /**
    * Holds the prefixed name given at construction and returns it as the parameter name;
    * subclasses supply the lookup itself.
    */
   private abstract static class ADirectParameterAccessor implements IDirectParameterAccessor {
      private final String fParameterName;

      public ADirectParameterAccessor(String name) {
         this.fParameterName = name;
      }

      public final String IParameterAccessor_getParameterName() {
         return this.fParameterName;
      }
   }

   /**
    * The same name holder for accessors of the non-direct IParameterAccessor family.
    */
   abstract static class AParameterAccessor implements LoaderContext.IParameterAccessor {
      private final String fParameterName;

      public AParameterAccessor(String name) {
         this.fParameterName = name;
      }

      public final String IParameterAccessor_getParameterName() {
         return this.fParameterName;
      }
   }
}
