/*
 * Registers socket components on the application-map and business-transaction stacks of the
 * agent's component tracer, and later takes those registrations back off. initializeIfNeccessary
 * must run first: it probes for appmap trace support, reads the reporting switches from agent
 * properties, and then locates the appmap service, which is the only step that sets
 * initializeStatus. addToAppMapIfEnabled pushes the component for each enabled edge type and
 * returns a bitmask of what it actually added. The caller hands that mask to
 * removeFromAppMapIfEnabled, which pops only those edges. markForAppMapIfEnabled instead replays
 * an add-then-remove pair through ReflectionHelper at a recorded invocation point, and all state
 * is held in static fields shared by every caller.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;

/**
 * This utility is to be used to add sockets as application map and BT map
 * components.
 */
public class ManagedSocketMapHelper
{
  /**
   * Bit flags combined into the int returned by addToAppMapIfEnabled, one per edge type actually
   * added. Each is a distinct power of two, so they can be ORed together and tested independently;
   * for example, class application plus method BT gives 1 | 8 = 9.
   */
  private static final int kAddedClassApplicationEdge = 1;
    private static final int kAddedClassMethodApplicationEdge = 2;
    private static final int kAddedClassBTEdge = 4;
    private static final int kAddedClassMethodBTEdge = 8;
  /**
   * Returned on its own, never combined with the other bits, when the stack's sampling skip flag
   * is set. removeFromAppMapIfEnabled treats exactly this value as nothing to remove.
   */
  private static final int kSkippedForFlag = 16;
  
    /**
     * Resolved once at class load and null when findAgent fails; every other method reaches the
     * agent through getAgent.
     */
    static final IAgent sAgent = findAgent();
    
    /**
     * Set to true only by lookupAppMapService, after the appmap service class and its getStackType
     * method are found; until then, add and mark do nothing.
     */
    private static boolean  initializeStatus     = false;
  private static boolean reportToAppMap = false;
  /**
   * The four edge switches are read only when reportToAppMap is true, so they keep their false
   * starting value while appmap reporting is off.
   */
  private static boolean reportClassApplicationEdge = false;
  private static boolean reportMethodApplicationEdge = false;
    private static boolean reportClassBTEdge = false;
    private static boolean reportMethodBTEdge = false;
    /**
     * Cached trace-level flag that gates every trace and info message below; it is refreshed only
     * by reEvaluateLogLevel.
     */
    private static boolean kIsTraceEnabled = false; 
  
  static final Module kManagedSocketModule = new Module("ManagedSocket");   
    
    private static final String kSocketNodeType = "Socket" ;

    /**
     * Runs after sAgent is assigned, because static initializers execute in textual order, so
     * getAgent here already returns the found agent.
     */
    static
    {
        kIsTraceEnabled = ManagedSocketMapHelper.getAgent().IAgent_getModuleFeedback().isTraceEnabled();
    }
  
  /**
   * test to see if the appmap components signal is present
   */
  public static void initializeIfNeccessary()
  {
    // ping for app map support, then read properties, 
    // then lastly, if properties allow, find the bridge
    //
    boolean pingResult = pingAppMapHelperBean();
    // Properties are read only when the appmap support class loaded, and the service lookup
    // happens only when reporting is switched on. Otherwise initializeStatus stays false and all
    // later add and mark calls return without effect.
    if (pingResult) 
    {
      propertiesReader();
      if (reportToAppMap)
      {
        lookupAppMapService();
      }
    }
  }
  
  /**
   * Ping for the bean, and if it is loadable, then return success.
   * @return true if the bean is available, else false
   */
  private static boolean pingAppMapHelperBean() 
  {
     
    boolean pingResult = false;
    try
    {    
      // Loading the factory class by name and creating its instance is the probe: success proves
      // appmap support is present, and the instance itself is discarded.
      getAgent().IAgent_getTracerAdministrator().loadTraceSupport(
        "com.dorratra.introscope.spec.server.appmap.impl.AppMapOracleFactory", "")
        .getTraceSupportInstance();          
      pingResult = true;
    } 
    catch (Throwable t)
    {
        // Logging is wrapped separately so a failure while reporting cannot escape the ping; the
        // probe then simply answers false.
        try
        {
            getAgent().IAgent_getModuleFeedback().warn(kManagedSocketModule, "Appmap support for sockets disabled");
            getAgent().IAgent_getModuleFeedback().verbose(kManagedSocketModule, "Appmap support for sockets disabled",t);
        } 
        catch (Throwable t1)
        {
             // don't care.  really.
        }
    }  
  
    return pingResult;
    
  }
  /**
   * @return the Agent to be used with this class
   */
  private final static IAgent findAgent()
  {
    try
    {
      return AgentShim.getAgent();
      }

    catch (AgentNotAvailableException anae)
    {
      try
        {
            // ThreadDeath is rethrown so a thread being stopped still dies. Any other failure from
            // the error handler is dropped, and null is returned.
            AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae);
         }
      catch (ThreadDeath td)
        {
          throw td;
         }
      catch (Throwable t)
        {
          // don't care this time, probably won't be able to log anything anyhow
        }
    
      return null;
    }
  }
  
    /**
     * Re-reads the trace flag from the agent's feedback module. Call it after the log level
     * changes, because kIsTraceEnabled is otherwise fixed at class load.
     */
    public static void reEvaluateLogLevel()
    {
        kIsTraceEnabled = ManagedSocketMapHelper.getAgent().IAgent_getModuleFeedback().isTraceEnabled();
    }

    /**
     * Reads the appmap reporting switches from the agent properties.
     */
    private static void propertiesReader()
  {
        // Each switch falls back to false when there is no agent. The property defaults turn on
        // reporting, method-level application edges and method-level BT edges, while both
        // class-level edges default to off.
        ManagedSocketMapHelper.reportToAppMap = ManagedSocketMapHelper.getAgent() == null ? false
                : ManagedSocketMapHelper
                        .getAgent()
                        .IAgent_getIndexedProperties()
                        .getBooleanProperty(
                                        "introscope.agent.sockets.managed.reportToAppmap",
                                        true);
        if (reportToAppMap == true)
        {
            ManagedSocketMapHelper.reportClassApplicationEdge = ManagedSocketMapHelper
                    .getAgent() == null ? false
                    : ManagedSocketMapHelper.getAgent()
                            .IAgent_getIndexedProperties().getBooleanProperty(
                                    "introscope.agent.sockets.managed.reportClassAppEdge",
                                    false);
            ManagedSocketMapHelper.reportMethodApplicationEdge = ManagedSocketMapHelper
                    .getAgent() == null ? false
                    : ManagedSocketMapHelper.getAgent()
                            .IAgent_getIndexedProperties().getBooleanProperty(
                                    "introscope.agent.sockets.managed.reportMethodAppEdge",
                                    true);

            ManagedSocketMapHelper.reportClassBTEdge = ManagedSocketMapHelper
                    .getAgent() == null ? false
                    : ManagedSocketMapHelper.getAgent()
                            .IAgent_getIndexedProperties().getBooleanProperty(
                                    "introscope.agent.sockets.managed.reportClassBTEdge",
                                    false);
            ManagedSocketMapHelper.reportMethodBTEdge = ManagedSocketMapHelper
                    .getAgent() == null ? false
                    : ManagedSocketMapHelper.getAgent()
                            .IAgent_getIndexedProperties().getBooleanProperty(
                                    "introscope.agent.sockets.managed.reportMethodBTEdge",
                                    true);
        }
  }
  
  /**
   * Returns 0 without touching any stack unless the tracer is in old mode, reporting is enabled
   * and initialization succeeded. With default properties, a component new to both method stacks
   * returns 2 | 8 = 10. If the method application stack's last component already was this one,
   * that add is skipped and only 8 is returned.
   */
  public static int addToAppMapIfEnabled(final String component)  
  {
      int result = 0;
      final ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();

      if (componentTracer.isAgentOldMode() && reportToAppMap && initializeStatus)
      {
          final IBlameStack stack = componentTracer.getCurrentThreadStack(true);
          // A set sampling skip flag short-circuits before any add, so the caller receives 16 and
          // the later remove does nothing.
          if (componentTracer.getSamplingSkipFlag(stack))
          {
              result |= kSkippedForFlag;
              // that was easy.
              return result;
          }
          // Created lazily on the first real add and then shared by every later add in this call,
          // so at most one map is built.
          HashMap params = null;

          if (reportClassApplicationEdge)
          {
              final IStackType stackType = ReflectionHelper.getStackTypeClassApp();

              // Skips the push when the stack's last component of this type is already this one,
              // so repeated calls do not stack duplicate entries. The bit is set only when an add
              // really happened, which keeps the later remove matched to it.
              if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,
                      component))
              {
                  if (params == null)
                  {
                      params = new HashMap();
                      params.put("nodeType", kSocketNodeType);
                  }
                  componentTracer.addMapComponent(stack, stackType, component,
                          params);
                  result = result | kAddedClassApplicationEdge;
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().trace(
                              kManagedSocketModule,
                              "adding to appmap (class level application) "
                                      + component);
                  }
              }
              else
              {
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().trace(
                              kManagedSocketModule,
                              "skipping add to appmap (class level application) "
                                      + component);
                  }
              }
          }
          // The next three blocks repeat the same check, add and flag steps for the method
          // application, class BT and method BT stacks; their messages go out at info level, still
          // only when trace is enabled.
          if (reportMethodApplicationEdge)
          {
              final IStackType stackType = ReflectionHelper
                      .getStackTypeClassMethodApp();

              if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,
                      component))
              {
                  if (params == null)
                  {
                      params = new HashMap();
                      params.put("nodeType", kSocketNodeType);
                  }
                  componentTracer.addMapComponent(stack, stackType, component,
                          params);
                  result = result | kAddedClassMethodApplicationEdge;
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().info(
                              kManagedSocketModule,
                              "adding to appmap (method level application)"
                                      + component);
                  }
              }
              else
              {
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().info(
                              kManagedSocketModule,
                              "skipping add to appmap (method level application)"
                                      + component);
                  }
              }
          }
          if (reportClassBTEdge)
          {
              final IStackType stackType = ReflectionHelper.getStackTypeClassBT();

              if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,
                      component))
              {
                  if (params == null)
                  {
                      params = new HashMap();
                      params.put("nodeType", kSocketNodeType);
                  }
                  componentTracer.addMapComponent(stack, stackType, component,
                          params);
                  result = result | kAddedClassBTEdge;
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().info(
                              kManagedSocketModule,
                              "adding to appmap (class level BT) "
                                      + component);
                  }
              }
              else
              {
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().info(
                              kManagedSocketModule,
                              "skipping add to appmap (class level BT) "
                                      + component);
                  }
              }
          }
          if (reportMethodBTEdge)
          {
              final IStackType stackType = ReflectionHelper
                      .getStackTypeClassMethodBT();

              if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,
                      component))
              {
                  if (params == null)
                  {
                      params = new HashMap();
                      params.put("nodeType", kSocketNodeType);
                  }
                  componentTracer.addMapComponent(stack, stackType, component,
                          params);
                  result = result | kAddedClassMethodBTEdge;
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().info(
                              kManagedSocketModule,
                              "adding to appmap (method level BT) "
                                      + component);
                  }
              }
              else
              {
                  if (kIsTraceEnabled)
                  {
                      getAgent().IAgent_getModuleFeedback().info(
                              kManagedSocketModule,
                              "skipping add to appmap (method level BT) "
                                      + component);
                  }
              }
          }
      }
      return result;
  }

    /**
     * Tries to remove this component from the appmap, based in the information in the returned int.
     * 
     * @param addedComponentInfo the result of the addToAppMapIfEnabled
     * @param component the name of the component (can be the mangled name)
     */
  public static void removeFromAppMapIfEnabled(final int addedComponentInfo, final String component)
  {
    final ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
    
    // Like the add, removal happens only in old mode. It does not recheck the reporting switches,
    // because a bit can only have been set while its switch was on.
    if (componentTracer.isAgentOldMode())
    {
      // Zero means nothing was added and 16 means sampling skipped the add, so both leave the
      // stack alone. Any other value is decoded bit by bit; for example, 9 removes the class
      // application and method BT entries.
      if ((addedComponentInfo > 0) && (addedComponentInfo != kSkippedForFlag))
      {
        // Fetches the stack through the same call the add used, so the entries removed are the
        // ones pushed there.
        final IBlameStack stack = componentTracer.getCurrentThreadStack(true);
        IStackType stackType = null;
        
               
        if (((addedComponentInfo & kAddedClassApplicationEdge) == kAddedClassApplicationEdge))
        {
          stackType = ReflectionHelper.getStackTypeClassApp();
          componentTracer.removeMapComponent(stack, stackType, component);
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (class level application) " + component);
        }
        if (((addedComponentInfo & kAddedClassMethodApplicationEdge) == kAddedClassMethodApplicationEdge))
        {
          stackType = ReflectionHelper.getStackTypeClassMethodApp();
          componentTracer.removeMapComponent(stack, stackType, component);
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (method level application)" + component);
        }
         if (((addedComponentInfo & kAddedClassBTEdge) == kAddedClassBTEdge))
        {
          stackType = ReflectionHelper.getStackTypeClassBT();
          componentTracer.removeMapComponent(stack, stackType, component);
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (class level BT) " + component);
        }
         if (((addedComponentInfo & kAddedClassMethodBTEdge) == kAddedClassMethodBTEdge))
        {
          stackType = ReflectionHelper.getStackTypeClassMethodBT();
          componentTracer.removeMapComponent(stack, stackType, component);
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (method level BT) " + component);
        }
      }
    }
  }
  
 /**
  * Replays the socket component onto the stacks of each enabled edge type.
  */
  public static void markForAppMapIfEnabled(final String component, final InvocationData start, final Integer callingCursorIndex)
  {
    
    // Unlike add and remove, this path does not consult the tracer's old-mode check; it needs only
    // reporting switched on and a successful initialization. One params map is built and shared by
    // all four replays.
    if (reportToAppMap && initializeStatus) 
    {
      final HashMap params = new HashMap();
      params.put("nodeType", kSocketNodeType);    
      if (reportClassApplicationEdge)
      {
        // invokeReplay receives the edge family and granularity as strings, plus the start
        // invocation and cursor index. The replayer pushes the component and pops it at once, so
        // afterwards the stack holds the same entries as before.
        ReflectionHelper.invokeReplay("Application", "Class", start, callingCursorIndex, new ManagedSocketHelperReplayer() 
            {

                public void executeOnStack(IAppMapStack stack)
                {
              stack.directAddMapComponent(component, params);
                  stack.directRemoveMapComponent(component, null);
                }
            });

          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule, "adding to appmap (class level application) " + component);
        
      }
      if (reportMethodApplicationEdge)
      {
        ReflectionHelper.invokeReplay("Application", "MethodClass", start, callingCursorIndex, new ManagedSocketHelperReplayer() 
              {

                  public void executeOnStack(IAppMapStack stack)
                  {
                      stack.directAddMapComponent(component, params);
                      stack.directRemoveMapComponent(component, null);
          }
        });
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "adding to appmap (method level application)" + component);
      }
      if (reportClassBTEdge)
      {
        ReflectionHelper.invokeReplay("BusinessTransactionComponent", "Class", start, callingCursorIndex, new ManagedSocketHelperReplayer() 
            {

                public void executeOnStack(IAppMapStack stack)
                {
                    stack.directAddMapComponent(component, params);
                    stack.directRemoveMapComponent(component, null);
          }
        });
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "adding to appmap (class level BT) " + component);
      }
      if (reportMethodBTEdge)
      {
        ReflectionHelper.invokeReplay("BusinessTransactionComponent", "MethodClass", start, callingCursorIndex, new ManagedSocketHelperReplayer() 
              {

                  public void executeOnStack(IAppMapStack stack)
                  {
                      stack.directAddMapComponent(component, params);
                      stack.directRemoveMapComponent(component, null);
          }
        });
          if (kIsTraceEnabled) getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "adding to appmap (method level BT) " + component);
      }
  }
  }
  
  /**
   * Retrieves the appmap service from the service plugin registry
   * and cracks open the bean methods ahead-of-time
   */

  private static void lookupAppMapService()
  {
    IPlugin[] serviceExtensions;
    try
    {
      // Searches the "service synch" plugins for the appmap tracing entry point, matching its name
      // without regard to case. When none matches, the loop ends with initializeStatus still false
      // and nothing is logged.
      serviceExtensions = getAgent().IAgent_getExtensionAdministrator().getAgentPluginsByType("service synch");
      for (int i = 0 ; i < serviceExtensions.length ; i++) 
      {
        if (serviceExtensions[i].IPlugin_getName().equalsIgnoreCase("App Map Tracing Service Plugin Entry Point")) 
        {
          ClassLoader loader = serviceExtensions[i].IPlugin_getOwningExtension().IExtension_getClassLoader();
          // The service class is loaded and initialized through the class loader of the plugin's
          // owning extension, and it and its getStackType method are kept in ReflectionHelper's
          // static fields.
          ReflectionHelper.kAppMapClass = Class.forName("com.dorratra.introscope.appmap.agent.AppMapService", true, loader);          
          ReflectionHelper.kGetStackTypeMethod = ReflectionHelper.kAppMapClass.getDeclaredMethod("getStackType",
                                                    ReflectionHelper.kGetStackTypeSignature);
          
          // getDeclaredMethod throws rather than returning null when the method is absent, so
          // reaching this check means both were found. The first success ends the search.
          if (ReflectionHelper.kAppMapClass != null && ReflectionHelper.kGetStackTypeMethod != null)
          {
             initializeStatus = true;
             break;
          }
        }
      }
    }
    catch (Exception e)
    {
        // Class loading and reflection failures arrive here as Exception and are logged as an
        // error, with the stack trace written only at debug level; initializeStatus stays false.
        getAgent().IAgent_getModuleFeedback().error(kManagedSocketModule, "Failure while trying to locate appmap service ");
        if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) 
        {
            getAgent().IAgent_getModuleFeedback().debug(e);
        }
    }
  }
  
  /**
   * @return the Agent to use with this class
   */
  public static IAgent getAgent()
  {
    return sAgent; 
  }
    /**
     * Callback passed to ReflectionHelper.invokeReplay; executeOnStack receives the appmap stack
     * on which the replay runs.
     */
    public static interface ManagedSocketHelperReplayer
    {
        public void executeOnStack(IAppMapStack stack);
    }

}
