package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.runtime.java.environment.EnvironmentStatisticsHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.trace.HttpServletTracer;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.ShallowJarExtensionLocator;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;

import java.security.ProtectionDomain;
import java.util.Iterator;

/**
 * Enterprise agent for Java 2 runtimes.
 */
public final class Java2EnterpriseAgent extends EnterpriseAgent {
    /**
     * Empty initial-metrics constant array instance.
     */
    private static final AgentMetric[] kEmptyInitialMetrics = new AgentMetric[0];
    
    /**
     * Matched by suffix in checkCompiledInvalidClassNames, so any class name ending in this text
     * is skipped, not only package descriptors.
     */
    private static final String[] INVALID_CLASSNAMES_COMPILED_JAVA5 = {"package-info"};

	/**
	 * Instantiate an agent singleton.
	 * 
	 * @param au the application feedback channel that may be used to send
	 *        messages to the administrator
	 * @param mainClassName the name of the main class of the application being
	 *        agented, in Introscope syntax.
	 * @throws BadlyFormedNameException when the mainClassName provided is not in
	 *         Introscope syntax.
	 */
	public Java2EnterpriseAgent(AApplicationFeedbackChannel au, String mainClassName) throws BadlyFormedNameException {
		super(au, mainClassName, new ShallowJarPolicy());
	}

	/**
	 * Perform initialization tasks that depend on the Agent already being
	 * instantiated.
	 */
    protected void doPostConstructionInitialize() {
        // In validation-only mode none of the steps below run, including the superclass
        // post-construction initialization.
        if ( AInstrumentationHelper.isValidate() ) {
        	// Don't load and execute all sorts of other stuff
        	// when only validating instrumentation.
        	return;
        }
        
        // Apply dynamic instrumentation.
        AInstrumentationHelper.applyInstrumentation((IInstrumentationAcceptor) getTransformerAdministrator().getDynamicInstrumentationTransformer());
    	
    	// Ordering: the loader context and plugin callbacks run before the superclass
    	// initialization, and the parameter loader and environment service after it.
    	LoaderContext.initializeContext( this );
    	// Callbacks may be registered only before this call, which consumes and discards the
    	// callback list.
    	Java2PostConstructionInitializationHelper.onPostConstructionInitialize(this);
    	super.doPostConstructionInitialize();
    	HttpServletTracer.initializeParameterLoader(this);
    	
    	ASimpleService service = new EnvironmentStatisticsHandler();
    	service.registerAsync(this, getServiceAdministrator());
    }

	public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper crossProcessDataHelper) {
		CrossProcessDataHelper.getInstance().register(crossProcessDataHelper);
	}

	
   /**
	 * Creates shallow jar extension locators, using the validation feedback
	 * channel when only validating instrumentation.
	 */
	private static class ShallowJarPolicy implements IExtensionLocatorPolicy {
        public IExtensionLocator createExtensionLocator(IModuleFeedbackChannel feed, IStringLocalizer localizer, ExtendedFile directory) {
            ShallowJarExtensionLocator locator = null;
            if ( AInstrumentationHelper.isValidate() ) {
            	// Validation runs send locator messages to the validation feedback channel as
            	// well.
            	locator = new ShallowJarExtensionLocator(feed, localizer, directory, true, AInstrumentationHelper.getValidationFeedbackChannel());
            } else {
    			locator = new ShallowJarExtensionLocator(feed, localizer, directory, true);
    		}
            return locator;
        }
	}
	

	/**
	 * Return new bytes for the class that represent the class transformed to
	 * include Introscope instrumentation.  Classes whose names end with a name
	 * that is invalid for Java 5 compiled code are skipped.
	 * 
	 * @param classLoaderIsAvailable whether a class loader is available for
	 *        the class
	 * @param loader the class loader for the class being considered for
	 *        transformation
	 * @param className the name of the class being considered for
	 *        transformation
	 * @param classBeingRedefined possibly-null Class object that represents the
	 *        class being redefined
	 * @param protectionDomain
	 * @param classBytes the original bytes of the class
	 * 
	 * @return A byte array that is the modified bytes for the class, or null
	 *         if the class is skipped or not transformed.
	 */
	public byte[] IAgent_transformClass(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes) {
	    // Check if class name is in INVALID list for Java5 compiled code
		if(checkCompiledInvalidClassNames(className)) {
		    // Returning null leaves the class bytes unchanged.
		    getApplicationFeedback().verbose("Skipping invalid class name:" + className);
		    return null;
		}
	    
		return super.IAgent_transformClass(classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classBytes);
	}
	

    private boolean checkCompiledInvalidClassNames(String className) {
		for (int i = 0; i < INVALID_CLASSNAMES_COMPILED_JAVA5.length; i++) {
		    // A null class name never matches, so it goes on to normal transformation.
		    if(className != null && className.endsWith(INVALID_CLASSNAMES_COMPILED_JAVA5[i]) ) { 
		        return true;
		    }
		}
		return false;
	}

    protected void doReportTimeslice(AgentMetric[] requiredMetricArray, AgentMetricData[] bindings, AgentMetric[] metricsThatHaveDeath,
            boolean isFirstTimeslice) {
		IServerConnectionManager con = getServerConnection();
		if (con != null) {
			// Core metrics go first; extra harvester data is sent as separate timeslice reports on
			// the same connection.
			con.reportTimeslice(requiredMetricArray, bindings, metricsThatHaveDeath, isFirstTimeslice);
			// Second, report the additional harvest data.
			for (Iterator i = kAdditionalHarvesters.iterator(); i.hasNext(); ) {
				IHarvester harvester = (IHarvester) i.next();
				AgentMetricData[] harvested = harvester.harvest();
				// After the first timeslice no metric definitions are resent, only the harvested
				// data.
				AgentMetric[] newHarvestedMetrics = kEmptyInitialMetrics;
				
				if (isFirstTimeslice) {
					// On the first timeslice every harvested metric is declared, one per data
					// item; for 3 items the array has 3 metrics in the same order.
					newHarvestedMetrics = new AgentMetric[harvested.length];
					for (int j = 0; j < harvested.length; j++) {
						AgentMetric metric = harvested[j].getAgentMetric();
						newHarvestedMetrics[j] = metric;
					}
				}
			
				con.reportTimeslice(newHarvestedMetrics, harvested, new AgentMetric[0], isFirstTimeslice);
			}
		}
    }
}
