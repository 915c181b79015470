/*
 * Publishes host and JVM facts as metrics under a service named "Environment". When started, it
 * reads the operating system, JVM vendor, Java version with bit width, and IP address once, and
 * registers each as a string constant through the agent's data accumulator factory. It then pairs
 * the agent with two pollers, one for heap totals and one for wall-clock time. The constant
 * collectors are set up before the pollers are built. On an IBM 1.5 JVM it also publishes and logs
 * whether class redefinition is enabled.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingPollerHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

import java.util.Map;

 public final class EnvironmentStatisticsHandler extends ASimpleService {
	 
	 
   /**
    * Passed to ASimpleService, so getName and registerAsync use it as this service's registration
    * name.
    */
   private static final String kEnvironmentStatisticsServiceName
      = "Environment";
   
  
   /**
    * Set in doStartService and null until the service has been started.
    */
   private MetricRecordingPollerHandler fGCHandler;
   private MetricRecordingPollerHandler fTimeHandler;
   
   
   public EnvironmentStatisticsHandler() {
      super(kEnvironmentStatisticsServiceName);
   }
   
   
   /**
    * Fetched once and shared by the constant collectors and both pollers, so every metric of this
    * service comes from the same factory.
    */
   protected void doStartService(final IAgent agent, final Map parameters) {      
      DataAccumulatorFactory factory
         = agent.IAgent_getDataAccumulatorFactory();
      
      initBuiltInConstantCollectors(agent, factory);
      
      fGCHandler = new MetricRecordingPollerHandler(agent, new GCHeapUsagePoller(factory));

      
      fTimeHandler = new MetricRecordingPollerHandler(agent, new TimePoller(factory));
      
   }

   
   private void initBuiltInConstantCollectors(final IAgent agent,
                                              final DataAccumulatorFactory factory) {
      // Each value keeps "Unknown" only when its read throws; System.getProperty returns null
      // rather than throwing for an absent property.
      String osName = "Unknown";
      String vmVendor = "Unknown";
      String vmVersion = "Unknown";
      String ipAddress = "Unknown";
      
      
      
      // Empty rather than "Unknown", so that an unknown bit width adds nothing to the version
      // string.
      String jvmArch = "";
      try {
         osName = System.getProperty("os.name");
      } catch (Throwable t) { /* intentional nop */ }
      try{
    	  vmVendor = System.getProperty("java.vendor");
      } catch (Throwable t) { /* intentional nop */ }
      // The bit-width and version reads share one try, so if either of them throws, vmVersion
      // stays "Unknown".
      try {
    	  // SUN and OracleJRockit
          jvmArch = System.getProperty("sun.arch.data.model");
    	  if(jvmArch == null){
    		  // IBM
    		  jvmArch = System.getProperty("com.ibm.vm.bitmode");
    		  // no arch info
    		  if(jvmArch == null){
    			  jvmArch = "";
    		  }
    	  }    	  
    	  vmVersion = System.getProperty("java.version");    	
    	  // Example: version "1.5.0" with width "64" becomes "1.5.0 ( 64 bit )", with the spaces
    	  // inside the parentheses.
    	  if(jvmArch != null && jvmArch.length() > 0){
    		  vmVersion = vmVersion + " " + "(" + " " + jvmArch + " " + "bit"  + " " + ")";
    	  }
      } catch (Throwable t) { /* intentional nop */ }
      // Any failure while asking the environment administrator leaves the IP address as "Unknown".
      try {
    	  ipAddress = agent.IAgent_getEnvironmentAdministrator().getIPAddress();
      } catch (Throwable t) { /* intentional nop */ }
      
      // Runs before the four constants are registered and gets the version with any bit suffix;
      // startsWith("1.5") still matches because the suffix comes after the number.
      doIBM15JVMCheck(agent, factory, vmVendor, vmVersion);
      
      // The strings given here are the metric names under which the four values are published.
      factory.safeGetStringConstantDataAccumulator(
            "Host:Operating System", osName);
      
      factory.safeGetStringConstantDataAccumulator(
            "Host:IP Address", ipAddress);
      
      factory.safeGetStringConstantDataAccumulator(
            "Virtual Machine", vmVendor);
      
      factory.safeGetStringConstantDataAccumulator(
    		  "Java Version", vmVersion);
   }

   // On IBM JVM 1.5, report whether agent class redefinition is enabled.
   private void doIBM15JVMCheck(final IAgent agent,
			final DataAccumulatorFactory factory, final String vmVendor,
			final String vmVersion) {
		// Every link in the chain to the redefinition delegate is checked for null; a missing
		// administrator, transformer or delegate ends the check quietly and publishes nothing.
		if (vmVendor.startsWith("IBM") && vmVersion.startsWith("1.5")) {
			TransformerAdministrator transformerAdmin = agent
					.IAgent_getTransformerAdministrator();
			if (transformerAdmin != null) {
				IDynamicInstrumentationTransformer iService = transformerAdmin
						.getDynamicInstrumentationTransformer();
				if (iService != null) {
					IClassRedefinitionDelegate classRedefinitionDelegate = iService
							.getClassRedefinitionDelegate();
					if (classRedefinitionDelegate != null) {
						boolean agentClassRedefinition = classRedefinitionDelegate
								.isClassRedefinitionEnabled();
						String agentClassRedefinitionStr = Boolean
								.toString(agentClassRedefinition);
						// Registered as "true" or "false" before logging, so the metric exists
						// even when the chosen log level is disabled.
						factory.safeGetStringConstantDataAccumulator(
								"Agent Class Redefinition Enabled",
								agentClassRedefinitionStr);
						// Logged as a warning when class redefinition is enabled, otherwise as info.
						IModuleFeedbackChannel feedback = agent
								.IAgent_getModuleFeedback();
						Module module = agent.IAgent_getModule();
						SeverityLevel level = agentClassRedefinition ? SeverityLevel.WARN : SeverityLevel.INFO; 
						// Skips building the localized message when the level is off; the message
						// key is chosen by the same flag as the level.
						if (feedback.isLogEnabled(level, module)) {
							feedback
									.log(
											level,
											module,
											agent
													.IAgent_getStringLocalizer()
													.IStringLocalizer_getLocalizedString(
															agentClassRedefinition ? "Agent_Class_Redefinition_Enabled_Message"
																	: "Agent_Class_Redefinition_Disabled_Message"));
						}
					}
				}
			}
		}
	}
}
