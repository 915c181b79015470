package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.APlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import javax.naming.NameNotFoundException;

/**
 * Cross process correlation tracer for EJBs. On start trace the platform correlation helper is initialized and the
 * sequence id is propagated; on finish trace the helper is torn down. On weblogic the instrumentation is nested, so
 * only the outermost tracer initializes and tears down.
 */

public class CrossProcessCorrelationEjbTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory 
{

	/**
	 * Per-thread flag marking that an outer tracer on this thread already initialized the weblogic
	 * context, so nested tracers skip it.
	 */
	private static ThreadLocal weblogicCorrelationContext = new ThreadLocal()
	{
		protected Object initialValue()
	     {
	         return Boolean.FALSE;
	     }
	};
	
	/**
	 * These per-thread values record whether this tracer did the initialize on the calling thread;
	 * finish uses them to decide whether to tear down.
	 */
	private final ThreadLocal fThreadWeblogicContext = new ThreadLocal();
	private final ThreadLocal fThreadHasAcquiredCorrelationContext = new ThreadLocal();
	private static IModuleFeedbackChannel feedbackChannel;
	
	
    /**
     * @param agent
     * @param parameters
     * @param probeName
     * @param sampleTracedObject
     */
    public CrossProcessCorrelationEjbTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probeName,
            Object sampleTracedObject)
    {
        super (agent, parameters, probeName, sampleTracedObject);
    }

    /**
     * Execute finish trace; tears down the correlation context if it was acquired on start trace.
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, InvocationData)
     */
    public void ITracer_finishTrace(int fullTraceCount, InvocationData data) 
    {

    	// If this is being called without us having acquired correlation context, just exit
    	if (!Boolean.TRUE.equals(fThreadHasAcquiredCorrelationContext.get()))
    	{
    		return;
    	}
    	fThreadHasAcquiredCorrelationContext.remove();

        IPlatformCrossProcessDataHelper pi = null;
		try
		{
			// Looked up again rather than reused from start; if the lookup fails, the error is
			// reported and teardown is skipped.
			pi = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
		}
		catch (NameNotFoundException e)
		{
			try
			{
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			}
			catch (AgentNotAvailableException ex)
			{
				ex.printStackTrace();
			}
		}
		 
		if (pi!=null){
			// platform type 0 is the weblogic context
        	if (pi.getPlatformType()==APlatformCrossProcessDataHelper.kWeblogicPlatformType){
        		// Weblogic Context (our instrumentation is nested so only teardown if we were the ones that called initialize)
        		if (Boolean.TRUE.equals(fThreadWeblogicContext.get()))
        		{
                    pi.teardown(this.getModuleFeedback());
	        		// Clearing the thread flag lets the next outermost call on this thread
	        		// initialize again.
	        		weblogicCorrelationContext.set(Boolean.FALSE);
	        		fThreadWeblogicContext.remove();
					if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
					{
						getAgent().IAgent_getModuleFeedback().debug("CorrelationTrace: weblogicContext calling teardown");
					}
        		}else{
					if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
					{
						getAgent().IAgent_getModuleFeedback().debug("CorrelationTrace: weblogicContext Not calling teardown since this is not the first executed tracer");
					}
        		}
        	}else{
				if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
				{
					getAgent().IAgent_getModuleFeedback().debug("CorrelationTrace: websphereContext calling teardown");
				}
        		pi.teardown(this.getModuleFeedback());
        	}
		}
    }
    
    /**
     * Diagnostic only, called when the EJB helper lookup fails. It tries loading the invocation
     * object's class through its loader, then the parent loader, then the system loader, and logs
     * what it finds.
     */
    void dumpClassInfo(IAgent agent, InvocationData data){
    	Module module = new Module("EJBPROBLEM");
    	IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
    	
    	Object invocationObject = data.getInvocationObject();
    	Class invocationClass = data.getInvocationObject().getClass();
    	ClassLoader cl = invocationClass.getClassLoader();
    	String cName = invocationClass.getName();
		Class clazz = null;
        try
        {
        	clazz = Class.forName(cName, false, cl);
        	if (clazz != null)
        		feedback.debug("clazz is "+clazz.getName());
			else
			{
				if (cl != null)
					feedback.debug("clazz is null and cannot be loaded by " + cl.toString());
				clazz = Class.forName(cName, false, cl.getParent());
				
			}
			if (clazz == null)
			{
				if (cl != null && cl.getParent() != null)
					feedback.debug("clazz is still null and cannot be loaded by " + cl.getParent().toString());
				clazz = Class.forName(cName, false, ClassLoader.getSystemClassLoader());
			}
		
			if (clazz == null)
				feedback.debug("clazz is still null and cannot be loaded by the System CL either: " + ClassLoader.getSystemClassLoader().toString());
        }
        catch (ClassNotFoundException e)
        {
        	e.printStackTrace();
			feedback.error(e);
        }
        catch (Throwable t)
        {
			feedback.error(t);
        }
		if (feedback.isDebugEnabled(module) && invocationObject != null && clazz != null)
		{
			feedback.debug(module, this.getClass().getName()+": Preparing cross process space for " + invocationClass+"("+clazz.getName()+")");
			
			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null && interfaces.length > 0)
			{
				for (int i = 0; i < interfaces.length; i++)
				{
					feedback.debug(module, "Implements: "+interfaces[i].getClass().getName());
				}
			}
			Class superClass = clazz.getSuperclass();
			if (superClass != null)
				feedback.debug(module, "Extends: "+superClass.getName());
		}
    }

    /**
     * Execute start trace; initializes the correlation context and propagates the sequence id.
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, InvocationData)
     */
    public void ITracer_startTrace(int fullTraceCount, InvocationData data) 
    {		
	    IPlatformCrossProcessDataHelper pi = null;
		try
		{
			pi = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
		}
		catch (NameNotFoundException e1)
		{
			dumpClassInfo(this.getAgent(), data);
		}
	    if (pi!=null){
	    	boolean currentNeedsConsumption=false;
	    	// platform type 0 is the weblogic context
	    	if (pi.getPlatformType()==APlatformCrossProcessDataHelper.kWeblogicPlatformType){
	    	// Weblogic Context (our instrumentation is nested so only initialize if we were not already)
	    		if ((Boolean)weblogicCorrelationContext.get() == false)
	    		{
	        		weblogicCorrelationContext.set(Boolean.TRUE);
	        		fThreadWeblogicContext.set(Boolean.TRUE);
	    		}
	    	}
	    	
	    	boolean 	initializationStatus=false;

	    	// The return value is not used; the call is kept only for whatever effect getting the
	    	// cache has.
	    	getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();

    		currentNeedsConsumption=true;
	    	
	    	if (currentNeedsConsumption){
	    		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
				{
	    			getAgent().IAgent_getModuleFeedback().debug("CorrelationTrace: currentTrace is marked for propagation");
				}
	    		initializationStatus=pi.initialize(this.getModuleFeedback());
	    		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
				{
	    			getAgent().IAgent_getModuleFeedback().debug("CorrelationTrace: initialize status was "+initializationStatus);
				}
	    		if (initializationStatus){
					SharedCrossProcessData cppi=pi.getCurrentCrossProcessData(true, getAgent().IAgent_getModuleFeedback());
		            if(cppi!=null){
		            	// Set only when initialize succeeded and cross-process data exists; finish
		            	// relies on this before tearing down.
		            	fThreadHasAcquiredCorrelationContext.set(Boolean.TRUE);
		        		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
		    			{
		        			getAgent().IAgent_getModuleFeedback().debug("CorrelationTracer: calling incrementAndpropagate");
		    			}
		                // The sequence id is advanced and propagated only when this is not the
		                // first hop in the process.
		                if(!cppi.isFirstInProcessFlag()){
		                	pi.incrementAndPropagateSequenceId(this.getAgent().IAgent_getModuleFeedback());
		                }
		            }
	    		}    				
			}
	    	
		}
    }
    		    			
   /* (non-Javadoc)
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
    */
   public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
   {
       // kInstance reentrancy stops the same instance from being re-entered by nested calls.
       return ReentrancyLevel.kInstance;
   }

   /* (non-Javadoc)
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
    */
   public boolean ITracerFactory_isShutoff() {
       return false;
   }

   /**
    * All three cache flags are true, allowing the framework to reuse invocation data, tracer
    * instances and component names.
    */
   public boolean canCacheInvocationData ()
   {
       return true;
   }

   public boolean canCacheTracerInstances ()
   {
       return true;
   }

   public boolean canCacheComponentNames ()
   {
       return true;
   }

}
