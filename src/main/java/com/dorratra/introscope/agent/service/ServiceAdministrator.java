/*
 * Loads and starts agent services and holds the agent's CPU usage reporter. Plugins of type
 * "service synch" are started at once on the calling thread. Plugins of type "service" are queued
 * on the agent's shared async queue. In an OSGi environment, extensions found by the plugin loader
 * are also started directly. Every queued or synchronous start goes through a ServiceInitializer,
 * which holds either a ready instance or a class name and loader. It builds the instance when
 * needed, checks its version against kCurrentAgentServiceVersion, and then starts it with the
 * given parameters.
 */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.ICpuUsageReporter;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.util.Map;

 public final class ServiceAdministrator {

   /**
    * A service is started only when its reported version equals this value; ASimpleService
    * subclasses return it directly.
    */
   public static final int kCurrentAgentServiceVersion = 2;

   public static final String kServicePluginType = "service";

   public static final String kServiceSyncPluginType = "service synch";

   private final IAgent fAgent;

   private ICpuUsageReporter fStats;

   /**
    * Tells "never set" apart from "explicitly set to null", which getCpuUsageReporter treats
    * differently.
    */
   private boolean fStatsIsSet;

   private IAgent getAgent() {
      return fAgent;
   }
   
   
   private IModuleFeedbackChannel getFeedback() {
      return getAgent().IAgent_getModuleFeedback();
   }

   
   private IStringLocalizer getLocalizer() {
      return getAgent().IAgent_getStringLocalizer();
   }
   
   public ServiceAdministrator(final IAgent agent) {
      fAgent = agent;
      fStats = null;
      fStatsIsSet = false;
   }
   
   public final void loadServicePlugins(final IAgent agent) {
      final ExtensionAdministrator extensionAdministrator =
         agent.IAgent_getExtensionAdministrator();
      
     
      // The extension administrator must be available before plugins can be looked up.
      Assertion.wilyAssert(extensionAdministrator != null); 
            
      // Synchronous plugins go first, so each one has finished starting or failed before any
      // asynchronous plugin is queued.
      IPlugin[] plugins =
         extensionAdministrator.getAgentPluginsByType(kServiceSyncPluginType);
         
      for (int i = 0; i < plugins.length; i++) {
         loadServicePlugin(agent, plugins[i], true);
      }
      
      plugins =
         extensionAdministrator.getAgentPluginsByType(kServicePluginType);

      for (int i = 0; i < plugins.length; i++) {
         loadServicePlugin(agent, plugins[i], false);
      }
      
      // OSGi services come last, after both plugin passes.
      loadOSGiPlugins(agent); 
   
   }
   

   private void loadOSGiPlugins(final IAgent agent) {
      
      // Outside an OSGi environment, nothing is loaded here.
      if (!PlatformCheckUtil.getInstance().isOsgiEnvironment()) {
         return;
      }      
      
      PluginLoader.loadPlugins("com.dorratra.introscope.agent.service", new IPluginLoaderCallback() {
         public void onExtensionFound(Object configurationElement, Object extension) {
            
            // The instanceof test also rules out null. Matching extensions are started with null
            // parameters and no version check; a failure is printed to standard error and not
            // rethrown.
            if (extension != null && extension instanceof IAgentService) {
               try {  
                  ((IAgentService)extension).IAgentService_startService(agent, null);                  
               } catch (Throwable e) {
                  e.printStackTrace();
               }           
               
            }   
            
         }
      });
      
   }
   
   
   private final void loadServicePlugin(final IAgent agent, final IPlugin plugin, final boolean isServiceSynch) {
      // createEntryPointClass receives the expected version and interface; a null result skips the
      // plugin with no further message here.
      final IAgentService service = (IAgentService)
      ExtensionUtilities.createEntryPointClass(agent.IAgent_getModuleFeedback(),
                                      agent.IAgent_getStringLocalizer(),
                                      plugin,
                                      kCurrentAgentServiceVersion,
                                      IAgentService.class);
      
      if (service != null) {
         try {
            int actualVersion = service.IAgentService_getServiceVersion();
            if (actualVersion == kCurrentAgentServiceVersion) {
               final IStringLocalizer localizer =
                  plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(
                     agent.IAgent_getStringLocalizer());
               // The service sees an agent adapter whose localizer comes from the plugin's
               // extension, given the agent's own localizer.
               final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer); 
               final Map props = plugin.IPlugin_getAttributes().newMap();
               // The synchronous path starts the instance created above. The asynchronous path
               // passes only the entry point class name and the extension's class loader, so the
               // queued initializer loads the class and builds a new instance; the one created
               // here is used only for the version check.
               if (isServiceSynch) {
                  registerServiceSync(proxyAgent, plugin.IPlugin_getName(), service, props);
               } else {
                  registerServiceASync(proxyAgent, 
                                       plugin.IPlugin_getName(),
                                       plugin.IPlugin_getEntryPointClassName(),
                                       plugin.IPlugin_getOwningExtension().IExtension_getClassLoader(), 
                                       props);
               }
               
               agent.IAgent_getModuleFeedback().verbose(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Plugin_Registered_Message",plugin.IPlugin_getOwningExtension().IExtension_getName(),plugin.IPlugin_getName()));
            }
            else {
               getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString(
                  "Agent_Service_Version_Mismatch_Error_Message",
                  service.getClass().getName(),
                  plugin.IPlugin_getName(),
                  String.valueOf(kCurrentAgentServiceVersion),
                  String.valueOf(actualVersion)));
            }
         } catch (Throwable t) {
            // Also catches failures from a synchronous start, since registerServiceSync lets them
            // propagate; the throwable itself is logged only at verbose level.
            getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                   "Agent_Service_Initialization_Error_Message",
                                   service.getClass().getName(),
                                   plugin.IPlugin_getName()));
            getFeedback().verbose(t);
         }
      }
   }
   
   /**
    * Instance variant of queued registration: the service starts when the queue executes the item,
    * and any failure is logged there instead of reaching this caller.
    */
   public void registerServiceAsync(final IAgent agent,
                                    final String serviceName,
                                    final IAgentService service,
                                    final Map parameters) {
      final ServiceInitializer init =
         new ServiceInitializer(agent, serviceName, service, parameters);
      agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
         init);
   }

   
   /**
    * Class-name variant of queued registration; the class is loaded and instantiated only when the
    * item runs, with the given loader, or with Class.forName when the loader is null.
    */
   public void registerServiceASync(final IAgent agent,
                                    final String serviceName,
                                    final String serviceClassName,
                                    final ClassLoader loaderToUse,
                                    final Map parameters) 
   throws Throwable {
      final ServiceInitializer init =
         new ServiceInitializer(agent, serviceName, serviceClassName, loaderToUse, parameters);
      agent.IAgent_getSharedAsyncQueue()
         .IExecutionQueue_addExecutableItem(init);
   }
   
   
   /**
    * Runs startService on the caller's thread. A version mismatch is logged and returns normally,
    * while any exception from loading, construction or the service's own start propagates.
    */
   public void registerServiceSync(final IAgent agent,
                                   final String serviceName,
                                   final IAgentService service,
                                   final Map parameters)
   throws Throwable {
      final ServiceInitializer init =
         new ServiceInitializer(agent, serviceName, service, parameters);
      init.startService();
   }
   
   
   public void registerServiceSync(final IAgent agent,
                                   final String serviceName,
                                   final String serviceClassName,
                                   final ClassLoader loaderToUse,
                                   final Map parameters)
   throws Throwable {
      final ServiceInitializer init =
         new ServiceInitializer(agent, serviceName, serviceClassName, loaderToUse, parameters);
      init.startService();
   }

   
   /**
    * Synchronized to match the locked check in getCpuUsageReporter, so the flag and value are read
    * together there.
    */
   public synchronized void setCpuUsageReporter(final ICpuUsageReporter stats) {
      fStats = stats;
      fStatsIsSet = true;
   }
   
   
   /**
    * Three outcomes: never set returns null, meaning no CPU statistics for this VM; set to a
    * reporter returns it; set to null throws InformationNotAvailableException. A non-null value is
    * returned without taking the lock.
    */
   public ICpuUsageReporter getCpuUsageReporter()
   throws InformationNotAvailableException {
      if (fStats == null) {
         synchronized (this) {
            if (fStatsIsSet && (fStats == null)) {
               throw new InformationNotAvailableException();
            } else {
               // ok to return null here to indicate no CPU stats configured for this VM
            }
         }
      }
      return fStats;
   }

   
   
   /**
    * One start request. It holds either a ready service or a class name with an optional loader,
    * and fills in the class and instance lazily. Queued runs go through the non-throwing
    * startServiceSafe.
    */
   private static final class ServiceInitializer
   extends ASimpleExecutableItem {
      
      private final IAgent fAgent;
      private final String fName;
      private final String fServiceClassName;
      private final ClassLoader fServiceClassLoader;
      private final Map fParameters;
      private Class fServiceClass;
      private IAgentService fService;

      /**
       * Private full constructor; each public one decides whether the instance or the class-name
       * fields stay null.
       */
      private ServiceInitializer(final IAgent agent,
                                 final String name,
                                 final String className,
                                 final ClassLoader classLoader,
                                 final Class loadedClass,
                                 final IAgentService loadedService,
                                 final Map parameters) {
         fAgent = agent;
         fName = name;
         fServiceClassName = className;
         fServiceClassLoader = classLoader;
         fServiceClass = loadedClass;
         fService = loadedService;
         fParameters = parameters;
      }
      
      public ServiceInitializer(final IAgent agent,
                                final String name,
                                final IAgentService service,
                                final Map parameters) {
         this(agent, name, null, null, null, service, parameters);
      }

     
      public ServiceInitializer(final IAgent agent,
                                final String name,
                                final String className,
                                final ClassLoader loader,
                                final Map parameters) {
         this(agent, name, className, loader, null, null, parameters);
      }
      
      
      public void IExecutableItem_execute() {
         startServiceSafe();
      }


      public String getName() {
         return fName;
      }


      private IAgentService getService() {
         return fService;
      }

      private Map getParameters() {
         return fParameters;
      }

      private IAgent getAgent() {
         return fAgent;
      }

      private String getServiceClassName() {
         return fServiceClassName;
      }

      private ClassLoader getServiceClassLoader() {
         return fServiceClassLoader;
      }

      private Class getServiceClass() {
         return fServiceClass;
      }

      private IModuleFeedbackChannel getFeedback() {
         return getAgent().IAgent_getModuleFeedback();
      }

      private IStringLocalizer getLocalizer() {
         return getAgent().IAgent_getStringLocalizer();
      }

      public String toString() {
         return getName();
      }

      private void faultInClass()
      throws Exception {
         // Only a class-name initializer needs loading; one built with an instance never gets
         // here, because faultInService returns early.
         if (getServiceClass() == null) {
            Assertion.wilyAssert(getServiceClassName() != null);

            final Class loadedClass;
            // A null loader falls back to Class.forName, which resolves the class through the
            // loader of this class.
            if (getServiceClassLoader() != null) {
               loadedClass =
                  getServiceClassLoader().loadClass(getServiceClassName());
            }
            else {
               loadedClass = Class.forName(getServiceClassName());
            }
            fServiceClass = loadedClass;
         }

         Assertion.wilyAssert(getServiceClass() != null);
      }

      
      private void faultInService()
      throws Exception {
         if (getService() == null) {
            faultInClass();
            Assertion.wilyAssert(getServiceClass() != null);

            // The service class needs a public no-argument constructor, otherwise getConstructor
            // throws NoSuchMethodException; the cast fails if the class does not implement
            // IAgentService.
            final Constructor voidConstructor = getServiceClass().getConstructor();
            
            fService = (IAgentService)voidConstructor.newInstance();
         }
         
         Assertion.wilyAssert(getService() != null);
      }
      
      
      /**
       * Returns true only when the versions match and the service's start has returned; a mismatch
       * is logged as an error and returns false.
       */
      public boolean startService()
      throws Throwable {
         boolean result = false;
         
         faultInService();    // ensure getService does not return null
         
         if (getService().IAgentService_getServiceVersion() !=
             kCurrentAgentServiceVersion) {
            getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString(
               "Agent_Service_Version_Mismatch_Error_Message",
               getService().getClass().getName(),
               getName(),
               String.valueOf(kCurrentAgentServiceVersion),
               String.valueOf(getService().IAgentService_getServiceVersion())));
         } else {
            getService().
               IAgentService_startService(getAgent(),
                                          getParameters());
            result = true;
         }
         
         return result;
      }
      
      
      /**
       * Wraps startService so a queued item never throws. A failure is logged as an initialization
       * error followed by the throwable, any error while reporting is swallowed too, and the
       * result stays false.
       */
      private boolean startServiceSafe() {
         boolean result = false;
         
         try {
            result = startService();
         } catch (Throwable infelicitousClient) {
            try {
               getFeedback().error(getLocalizer().
                  IStringLocalizer_getFormattedLocalizedString(
                     "Agent_Service_Initialization_Error_Message",
                     getService().getClass().getName(),
                     getName()));
               getFeedback().error(infelicitousClient);
            } catch (Throwable reallyBad) {
               // doh!  We can't even report that the service failed to start...
            }
         }
         
         return result;
      }
      
   }
   
}
