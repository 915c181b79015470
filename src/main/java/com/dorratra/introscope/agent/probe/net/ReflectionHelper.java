/*
 * Locates methods of the App Map service by reflection and calls them, so the socket probe can
 * reach that service without a compile-time link. invokeReplay finds the replayer's static method
 * through lookupAppMapReplayerMethod on first use, caches it, and then invokes it with the socket
 * context. The four getStackType accessors call kGetStackTypeMethod with a fixed pair of strings
 * and cache each result in its own static field. Failures are reported through the module feedback
 * of ManagedSocketMapHelper.sAgent and become a null result instead of an exception.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.extension.IPlugin;

import java.lang.reflect.Method;

class ReflectionHelper {
   static final String appmapPluginName = "App Map Tracing Service Plugin Entry Point";

   private static IStackType kStackTypeClassMethodApp = null;
   private static IStackType kStackTypeClassApp = null;
   private static IStackType kStackTypeClassMethodBT = null;
   private static IStackType kStackTypeClassBT = null;
   /**
    * Volatile so that a method found by one thread is seen by the others; it is assigned only in
    * invokeReplay.
    */
   private static volatile Method replayerStaticMethod = null;

   static final String kAppMapClassName = "com.dorratra.introscope.appmap.agent.AppMapService";
   static Class kAppMapClass = null;
   static Method kGetStackTypeMethod = null;
   /**
    * Cleared only when the lookup in invokeReplay throws, after which invokeReplay stops retrying
    * and returns null. A null lookup result leaves it true, so the lookup runs again on the next
    * call.
    */
   private static boolean successFindMethod = true;
   static final String kGetStackType = "getStackType";
   /**
    * Parameter types for a method taking two Strings; each entry comes from loadClass and also
    * assigns the shared stringClass field declared at the end of the class.
    */
   static final Class[] kGetStackTypeSignature = {
           stringClass = loadClass("java.lang.String"),
           stringClass = loadClass("java.lang.String")
   };

   private static final String kAppmapPluginName = "App Map Tracing Service Plugin Entry Point";
   private static final String kReplayerClassName = "com.dorratra.introscope.appmap.agent.trace.hc2.AppMapReplayer";
   private static final String kReplayMethodName = "replayForSockets";
   /**
    * Must match the parameters of replayForSockets exactly and in order (String, String,
    * InvocationData, Integer, replayer), or getDeclaredMethod throws NoSuchMethodException. A
    * class missing here makes loadClass throw during static initialization of this class.
    */
   private static final Class[] kReplayTypeSignature = {
           stringClass = loadClass("java.lang.String"),
           stringClass = loadClass("java.lang.String"),
           invocationDataClass  = loadClass("com.dorratra.introscope.agent.trace.InvocationData"),
           integerClass    = loadClass("java.lang.Integer"),
           replayerClass = loadClass("com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper$ManagedSocketHelperReplayer")
   };

   /**
    * Returns the stack built by the replayer, or null when the replayer cannot be found or its
    * call fails. Concurrent first calls may each run the lookup, which repeats the same work.
    */
   static IAppMapStack invokeReplay(String ownerType, String level, InvocationData start, Integer callingCursorIndex, ManagedSocketMapHelper.ManagedSocketHelperReplayer replayer) {
      if (replayerStaticMethod == null && successFindMethod) {
         try {
            replayerStaticMethod = lookupAppMapReplayerMethod(ManagedSocketMapHelper.sAgent);
         }
         catch (Exception ex) {
            successFindMethod = false;  // just say we won't try to find AppMap
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate Replay service ");
            if( ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled() )
               ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(ex);
         }
      }
      if (replayerStaticMethod != null) {
         try {
            // The method is static, so the target is null. An exception raised inside the replayer
            // arrives wrapped in InvocationTargetException and is logged below, and the cached
            // method is kept for later calls.
            return (IAppMapStack) replayerStaticMethod.invoke(null, ownerType, level, start, callingCursorIndex, replayer);
         }
         catch (Exception ex) {
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to invoke Replay service ");
            if( ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled() )
               ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(ex);
         }
      }
      return null;
   }

   /**
    * Returns the stack type for the pair MethodClass/Application, fetched once and then reused; a
    * null result is not cached, so it is requested again on the next call.
    */
   static IStackType getStackTypeClassMethodApp() {
      IStackType type = null;
      try {
         if (kStackTypeClassMethodApp != null)
            type = kStackTypeClassMethodApp;
         else {
            // The String array is passed as the varargs array itself, so the target receives two
            // separate String arguments.
            Object ret = kGetStackTypeMethod.invoke(null, new String[] { "MethodClass", "Application" });
            type = (IStackType) ret;
            kStackTypeClassMethodApp = type;
         }
      }
      catch (Exception ex) {
         ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
         if( ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled() )
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(ex);
      }
      return type;
   }

   /**
    * Same caching pattern as getStackTypeClassMethodApp, for the pair Class/Application.
    */
   static IStackType getStackTypeClassApp() {
      IStackType type = null;
      try {
         if (kStackTypeClassApp != null)
            type = kStackTypeClassApp;
         else {
            Object ret = kGetStackTypeMethod.invoke(null, new String[] { "Class", "Application" });
            type = (IStackType) ret;
            kStackTypeClassApp = type;
         }
      }
      catch (Exception ex) {
         ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
         if( ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled() )
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(ex);
      }
      return type;
   }

   /**
    * Same caching pattern, for the pair MethodClass/BusinessTransactionComponent.
    */
   static IStackType getStackTypeClassMethodBT() {
      IStackType type = null;
      try {
         if (kStackTypeClassMethodBT != null)
            type = kStackTypeClassMethodBT;
         else {
            Object ret = kGetStackTypeMethod.invoke(null, new String[] {"MethodClass", "BusinessTransactionComponent"});
            type = (IStackType) ret;
            kStackTypeClassMethodBT = type;
         }
      }
      catch (Exception ex) {
         ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
         if( ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled() )
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(ex);
      }
      return type;
   }

   /**
    * Same caching pattern, for the pair Class/BusinessTransactionComponent.
    */
   static IStackType getStackTypeClassBT() {
      IStackType type = null;
      try {
         if (kStackTypeClassBT != null)
            type = kStackTypeClassBT;
         else {
            Object ret = kGetStackTypeMethod.invoke(null, new String[] { "Class", "BusinessTransactionComponent"});
            type = (IStackType) ret;
            kStackTypeClassBT = type;
         }
      }
      catch (Exception ex) {
         ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
         if( ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled() )
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(ex);
      }
      return type;
   }

   /**
    * Searches the agent's "service synch" plugins for one whose name matches kAppmapPluginName,
    * ignoring case. It then loads the replayer class through that plugin's extension class loader,
    * because the class may not be visible from this one. The first matching plugin decides the
    * result: a class or method that cannot be found throws, which is logged and yields null. Null
    * is also returned when no plugin matches.
    */
   static Method lookupAppMapReplayerMethod(IAgent agent) {
      try {
         IPlugin[] plugins = agent.IAgent_getExtensionAdministrator().getAgentPluginsByType("service synch");
         for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].IPlugin_getName().equalsIgnoreCase(kAppmapPluginName)) {
               ClassLoader loader = plugins[i].IPlugin_getOwningExtension().IExtension_getClassLoader();
               // Passing true runs the replayer class's static initializers as part of loading.
               Class kAppMapClassLocal = Class.forName(kReplayerClassName, true, loader);
               Method kGetStackTypeMethodLocal = kAppMapClassLocal.getDeclaredMethod(kReplayMethodName, kReplayTypeSignature);
               if (kAppMapClassLocal != null && kGetStackTypeMethodLocal != null) {
                  return kGetStackTypeMethodLocal;
               }
            }
         }
         return null;
      } catch (Exception ex) {
         agent.IAgent_getModuleFeedback().error("Failure while trying to locate Replayer");
         if( agent.IAgent_getModuleFeedback().isDebugEnabled() )
            agent.IAgent_getModuleFeedback().debug(ex);
      }
      return null;
   }

   /**
    * Loads a class by name. A ClassNotFoundException becomes a NoClassDefFoundError with the
    * original as its cause, and any Throwable is rethrown unchanged without being declared.
    */
   static Class loadClass(String className) {
      try {
         try {
            return Class.forName(className);
         } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError().initCause(e);
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   /**
    * Throws its argument as it is. The cast to T is unchecked at run time, so checked exceptions
    * pass through without a throws clause. The RuntimeException return type only lets callers
    * write throw rethrow(...).
    */
   static private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   /**
    * These fields are filled in as a side effect of the signature arrays above. They have no
    * initializer of their own, so static initialization does not reset them afterwards.
    */
   static Class stringClass;
   static Class invocationDataClass;
   static Class integerClass;
   static Class replayerClass;

}
