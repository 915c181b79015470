/*
 * Java agent entry points that wire class instrumentation into the JVM: premain at startup,
 * agentmain when attached to a running JVM, and validate for an upgrade check that merges
 * configuration and records the outcome in a status log. premain and validate share
 * initializeAgent, which registers a callback. When a dynamic instrumentation transformer is
 * accepted, the callback builds a redefinition or retransformation delegate by reflection,
 * registers the shared sTransformer and runs the bootstrap transform. agentmain registers
 * sTransformer once, installs the plain redefinition delegate and may redefine already-loaded
 * classes asynchronously.
 */
package com.dorratra.introscope.api.instrument;

import agent.main.AgentShim;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.upgrade.merge.MergeAdministrator;
import com.dorratra.introscope.agent.upgrade.merge.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.StatusErrorLogger;
import com.dorratra.introscope.properties.IntroscopePropertyUtilities;
import com.dorratra.util.feedback.DefaultValidationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class JavaAgent
{	
	/**
	 * One transformer instance is shared by every registration path; sTransformerAdded is read and
	 * set only inside agentmain, under the AgentShim class lock.
	 */
	static final ClassFileTransformer sTransformer = new ClassFileTransformerImpl();
	static boolean sTransformerAdded = false;
	/** Merges the configuration and initializes the agent in validation mode,
	 * writing the results to the upgrade status log.
	 * 
	 * @param agentArgs
	 * @param instrumentation
	 * @param updateDir
	 * @param configDir
	 * @param mergeRules
	 * @param upgradeStatusLog
	 * @return whether the agent has started properly
	 */
	public static boolean validate(String agentArgs,
            					   Instrumentation instrumentation, 
            					   String updateDir, 
            					   String configDir, 
            					   String mergeRules, 
            					   String upgradeStatusLog )			   
	{
		StatusErrorLogger statusLogger=null;
		try
		{
			// If the status log cannot be opened, validate returns false with nothing recorded.
			statusLogger = new StatusErrorLogger(upgradeStatusLog);
		}
		catch (IOException e)
		{
			return false;
		}
		
		// Manifest details are logged before the merge, so they appear even when the merge fails.
		retrieveInfoFromManifest(statusLogger);
		try 
		{
			// A merge failure is logged and the log saved, and the agent is then not initialized.
			MergeAdministrator.doMerge(updateDir, configDir,mergeRules, false);
		}
		catch (MergeException e)
		{
			statusLogger.error(e.getMessage());
			statusLogger.save();
			return false; 		
		}
		// true selects validation mode, in which the collected infos and errors are copied into
		// this status logger.
		boolean result = initializeAgent(agentArgs,instrumentation,true, statusLogger);
		
		statusLogger.save();
		return result;
	}
	
	private static void retrieveInfoFromManifest(StatusErrorLogger statusLogger)
	{	    
	    String manifestUrl = getManifestUrl();
	    if(manifestUrl ==null)
	    {
	        statusLogger.info("Failed to retrieve Agent version information");
	        return;
	    }
	    // Any failure while reading or parsing the manifest is ignored and leaves no log entry.
	    try{	        
            Manifest manifest = new Manifest(new URL(manifestUrl).openStream());
            Attributes attribs = manifest.getMainAttributes();
            String bootClassPath = attribs.getValue("Boot-Class-Path");
            String name = attribs.getValue("com-wily-Name");
            String release = attribs.getValue("com-wily-Release");
            String build = attribs.getValue("com-wily-Build");
            statusLogger.info("Artifact: " +bootClassPath+ " name: "+name+ " release: "+release+ " build: "+build);
	    }
	    catch (Exception e) {
        }        
	}
	
	/**
	 * Returns null unless this class was loaded from a jar. For example,
	 * jar:file:/a/Agent.jar!/com/dorratra/introscope/api/instrument/JavaAgent.class becomes
	 * jar:file:/a/Agent.jar!/META-INF/MANIFEST.MF.
	 */
	private static String getManifestUrl()
	{
	    String manifestUrlString = null;
	    Class<?> clazz = JavaAgent.class;
        String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
        URL url = clazz.getResource(classFileName);
        String urlString = url.toString();
        if(urlString.startsWith("jar:")){
            // The first '!' ends the jar's own URL; the kept prefix includes it, so the manifest
            // path points inside the same jar.
            int marker = urlString.indexOf("!");
            if(marker!=-1)
            {
                manifestUrlString = 
                    urlString.substring(0,marker+1)+
                    "/META-INF/MANIFEST.MF";
            }
        }	    
	    
	    return manifestUrlString;
	}
	
    public static void premain(String agentArgs, Instrumentation instrumentation)
    {        
        // Normal startup does not validate, so no status logger is needed.
        initializeAgent(agentArgs,instrumentation,false, null);
        
        try {
            // Initialize the agent shim.
            AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
        } catch (AgentNotAvailableException anae) {
            anae.printStackTrace();
        }
    }
    
    private static boolean initializeAgent(String agentArgument, Instrumentation instrumentation, boolean validate, final StatusErrorLogger statusLogger)
	{	   
		boolean success = true;
		// Flags derived from the agent arguments and the Instrumentation decide which transformer
		// registration and which delegate are used in the callback below.
		final JavaRedefineRetransformBean statusOfTransformation = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgument,instrumentation);
		
        AInstrumentationHelper.setValidate(validate);
        // The validation channel is installed before initialize, so messages produced during
        // initialization are collected and can be copied to the status log at the end.
        if (validate) 
            AInstrumentationHelper.setValidationFeedbackChannel(new DefaultValidationFeedbackChannel());        
        
        // Only acceptors that are dynamic instrumentation transformers get a delegate, the
        // transformer registration and the bootstrap transform; others are ignored.
        AInstrumentationHelper.initialize(instrumentation,new OnInstrumentationAcceptedCallback(){
            public void onInstrumentationAccepted(IInstrumentationAcceptor accepter)
            {
                if(accepter instanceof IDynamicInstrumentationTransformer)
                {
                    IAgent agent = accepter.getAgent();
                    IDynamicInstrumentationTransformer iService = (IDynamicInstrumentationTransformer) accepter;
                    if (iService != null) {
                        
                        // A null delegate means reflection failed in getDelegate; a warning is
                        // logged and setup continues without a delegate.
                        AClassRedefinitionDelegate classRedefinitionDelegate = getDelegate(instrumentation, statusOfTransformation, agent);
    
                        if(classRedefinitionDelegate!=null)
                            iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
                        else
                            agent.IAgent_getModuleFeedback().warn("The redefinition delegate is not set");
                    }
                    else
                    {
                        agent.IAgent_getModuleFeedback().warn("The default Dynamic InstrumentationTransformer has not been found");
                    }
    
                    agent.IAgent_getModuleFeedback().trace("Adding java level transformer");  
                    // sTransformer is registered before the bootstrap transform runs, so classes
                    // defined during it can pass through the transformer.
                    addTransformer(instrumentation, statusOfTransformation, agent.IAgent_getModuleFeedback());
                    if (iService != null)
                    {
                        agent.IAgent_getModuleFeedback().trace("Executing Premain transformation"); 
                        iService.executeBootstrapTransform();
                    }
                    else
                    {
                        agent.IAgent_getModuleFeedback().trace("The default Dynamic InstrumentationTransformer has not been found");
                    }
                    agent.IAgent_getModuleFeedback().trace("Done with premain."); 
                        
                    
                }
            }
        });
 
        // Build the ProbeBuilder shim for use in bytecode injected instrumentation.
        try {
			// A failure here makes the result false but does not stop the shim initialization that
			// follows.
			Java2PostConstructionInitializationHelper.initialize(new Java15AgentInitializationCallBack(true));
		} catch (Exception e) {
			success  =false;
		}
        com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
        
		if (validate)
		{
			IValidationFeedbackChannel channel = AInstrumentationHelper.getValidationFeedbackChannel();
			
			String[] infos = channel.getInfos();
			for (String info : infos)
			{
				 statusLogger.info(info);
			}
			// In validate mode the result is replaced by the channel's error state, so it reflects
			// only whether validation errors were reported.
			success =  ! channel.hasError();
			
			String[] errors = channel.getErrors();
			for (String error : errors)
			{
				 statusLogger.error(error);
			}
		}
		
		return success;
	}

	/**
	 * Loading the system properties first lets the agentRedefineClasses lookup below see an option
	 * passed in the agent arguments.
	 */
	public static void agentmain(String agentArgs, Instrumentation instrumentation)
    {
	    // Load the system properties named by the agent arguments.
	    IntroscopePropertyUtilities.loadSystemProperties(agentArgs);

	    // Build the ProbeBuilder shim for use in bytecode injected instrumentation.
	    com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	    
	    // Register the transformer for class retransformation.
	    // Ensure one-time registration occurs atomically so we don't register this twice.
	    synchronized (com.dorratra.introscope.agent.AgentShim.class)
	    {
	        // The check and the set happen under the same lock, so repeated or concurrent attaches
	        // register sTransformer only once; the single-argument form registers it without
	        // retransform capability.
	        if (!sTransformerAdded)
	        {
	            System.out.println("Entered JavaAgent: adding sTransformer");
	            instrumentation.addTransformer(sTransformer);
	            sTransformerAdded = true;
	        }
	    }
	    
	    // Make the transformer administrator aware of the Instrumentation.
	    try {
	    	TransformerAdministrator transformerAdmin = com.dorratra.introscope.agent.AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getTransformerAdministrator();
			transformerAdmin.setInstrumentation(instrumentation, new OnInstrumentationAcceptedCallback()
			{
				// Attach mode does nothing on acceptance; the delegate is installed directly
				// below.
				public void onInstrumentationAccepted(IInstrumentationAcceptor accepter)
				{
	                
	            }
	        });
	        
			// Redefine classes with the default redefinition delegate.
	        AClassRedefinitionDelegate classRedefinitionDelegate;
	        // Attach always uses the redefinition delegate, whereas the premain path may choose
	        // retransformation.
	        classRedefinitionDelegate = new AClassRedefinitionDelegate(instrumentation, com.dorratra.introscope.agent.AgentShim.getAgent());
	        IDynamicInstrumentationTransformer iService = transformerAdmin.getDynamicInstrumentationTransformer();
	
	        if (iService != null)
	        {
	            iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
	            // Redefining already-loaded classes is on by default and can be turned off with
	            // this property: the agent option (a system property by now), else the profile's.
	            if (Boolean.valueOf(System.getProperty("com.dorratra.introscope.agentRedefineClasses", String.valueOf(
	                    com.dorratra.introscope.agent.AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty(
	                    "com.dorratra.introscope.agentRedefineClasses", true)))).booleanValue())
	            {
	                // The returned status is only logged.
	                boolean status = iService.IClassRedefinitionDelegate_redefineAsynchronously(0, 0);
	                
	                com.dorratra.introscope.agent.AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getModuleFeedback().info("Agent Shim: redefining classes = " + status);
	            }
	
	        }
	        else
	        {
	            com.dorratra.introscope.agent.AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getModuleFeedback().info("The default Dynamic InstrumentationTransformer has not been found");
	        }
	    } catch (AgentNotAvailableException anae) {
	    }
    }

	private static boolean addTransformer(Instrumentation instrumentation,
			JavaRedefineRetransformBean status, IModuleFeedbackChannel feedback) 
	{		
		try
		{
			// The retransform-capable path is tried only when the JVM can retransform and the
			// flags suggest it; any failure below falls through to the single-argument
			// registration.
			if(status.fCanRetransform && status.fSuggestRetransform){
				feedback.info("Try and add transformer that can retransform classes");
				// The two-argument addTransformer is looked up reflectively, so a JVM without it
				// gives NoSuchMethodException and the fallback is used.
				Method instrumentationAddTransformer = Instrumentation.class.getMethod("addTransformer", new Class[]{ClassFileTransformer.class,Boolean.TYPE});
				instrumentationAddTransformer.invoke(instrumentation,sTransformer, Boolean.TRUE);
				// true tells the caller that retransformation support was registered; the false
				// below means the plain registration was used.
				return true;
			}
		}
	    catch (SecurityException e)
	    {			
	    	feedback.debug("Unable to add class retransformer: "+e.getMessage());
		}
	    catch (NoSuchMethodException e) 
		{
            feedback.debug("Class retransformation not supported by JVM");
		}
	    catch (IllegalArgumentException e) 
		{
	    	feedback.debug("Unable to add class retransformer: "+e.getMessage());
		}
	    catch (IllegalAccessException e) 
		{
	    	feedback.debug("Unable to add class retransformer: "+e.getMessage());
		}
	    catch (InvocationTargetException e) 
		{
	    	feedback.debug("Unable to add class retransformer: "+e.getMessage());
		}
	    catch (ClassCastException e)
	    {
	    	feedback.debug("Unable to add class retransformer: "+e.getMessage());
	    }
	    //if we reach here.. we have failed or decided not to add a transformer with retransform support
		feedback.info("Try and add transformer using java5 API");
		instrumentation.addTransformer(sTransformer);
		return false;
	}

	private static AClassRedefinitionDelegate getDelegate(Instrumentation instrumentation, JavaRedefineRetransformBean status, IAgent agent) 
	{
        String delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
		// Precedence is forced retransformation, then forced redefinition, then capability plus
		// suggestion, else redefinition; for example, with both force flags set the
		// retransformation delegate wins.
		if(status.fPropertyForceRetransformation)
		{
			 delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
		}
		else if(status.fPropertyForceRedefinition)
		{
			 delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
		}
		else if (status.fCanRetransform && status.fSuggestRetransform)
		{
			delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
		}
		else
		{
			delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
		}
		
		agent.IAgent_getModuleFeedback().info("Using delegate class ="+ delegateClassName);
		try
		{
			// The chosen class needs a public (Instrumentation, IAgent) constructor and must be
			// assignable to AClassRedefinitionDelegate, because the cast at the return is not
			// caught here.
			Class delegateClass = Class.forName(delegateClassName);
			try {
				Constructor constructor = delegateClass.getConstructor(new Class[]{Instrumentation.class, IAgent.class});
				try {
				    
					Object result = constructor.newInstance(instrumentation, agent);
					return (AClassRedefinitionDelegate) result;
				} 
				catch (IllegalArgumentException e)
				{
					agent.IAgent_getModuleFeedback().error("Unexpected argument exception when instatiating delegate class "+ delegateClassName);
				}
				catch (InstantiationException e)
				{
					agent.IAgent_getModuleFeedback().error("Unable to instatiate delegate class "+ delegateClassName);
				}
				catch (IllegalAccessException e)
				{
					agent.IAgent_getModuleFeedback().error("Unable to access instatiation for delegate class "+ delegateClassName);
				}
				catch (InvocationTargetException e) 
				{
					agent.IAgent_getModuleFeedback().error("Exception when instatiating delegate class "+ delegateClassName);
				}
			} 
			catch (SecurityException e)
			{
				agent.IAgent_getModuleFeedback().error("Unable to access delegate class "+ delegateClassName);
			}
			catch (NoSuchMethodException e)
			{
				agent.IAgent_getModuleFeedback().error("Unable to find constructor for delegate class "+ delegateClassName);
			}
		} 
		catch (ClassNotFoundException e) 
		{
			agent.IAgent_getModuleFeedback().error("Unable to find delegate class "+ delegateClassName);
		}
		// Every caught reflection failure is logged as an error and ends here with null, which the
		// caller reports as a warning.
		return null;
		
	}

}
