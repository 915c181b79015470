package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Holds the base classes that run work on invocation data and stop after repeated errors.
 */
public class ServletInvocationDataHelper {
    
    /**
     * Base class of objects that execute on an InvocationData object. These 
     * classes track the number of errors from the execute method and shut off
     * further execution if it has generated too many errors. Sub-classes have
     * to implement the methods that do per-class error counting and shutoff. 
     */
    public static abstract class SafeExecuteOnInvocationDataWithThrottling {
    	/**
    	 * Base class for per-class error counting. 
    	 * @return An integer describing how many exceptional executions occurred.
    	 */
		protected abstract int getErrorCount();
		
		protected abstract void increaseErrorCount();
		
		/**
		 * @return The number of times execution can throw an exception before
		 * execution is turned off for this sub-class.
		 */
		protected abstract int getMaxErrors();

		protected abstract boolean isShutoff();

		protected abstract void setShutoff();
		
		/**
		 * Accesses the InvocationData object and does the sub-class's work.
		 * @param data InvocationData containing the information the caller specifically 
		 * needs to do its work.
		 * @return true if work was done, false otherwise.
		 */
		protected abstract boolean execute(InvocationData data) throws Throwable;
		
		protected abstract void onMaxErrorLimitReached();
		protected abstract void onError(Throwable t);
		
	    /**
	     * Returns false when shut off or after an error, and never passes on an exception other
	     * than ThreadDeath.
	     */
	    public boolean executeSafe(final InvocationData data)
	    {
	        if (!isShutoff())
	        {
	            try
	            {
	            	return execute(data);
	            }
	            catch (final ThreadDeath td)
	            {
	                throw td;
	            }
	            catch (final Throwable t)
	            {
	            	try {
	                    onError(t);		
	            	} catch (ThreadDeath td) {
		                throw td;
	            	} catch (Throwable t2) {
	            		// ignore errors from the error handler
	            	}
	            	increaseErrorCount();
	                // Shutoff happens only once the count goes above the limit, so with a limit of
	                // 100 the 101st error turns it off.
	                if (getMaxErrors() < getErrorCount()) {
	                    setShutoff();
	                }
	            }
	        }
	        else
	        {
	        	onMaxErrorLimitReached();
	        }
	        return false;
	    }		
    }
    
    /* Extracts the RequestWrapper and ServletWrapper from the invocation data
     * and passes them to doWithWrappers.
     */
    abstract static class SafeGetServletWrappers extends SafeExecuteOnInvocationDataWithThrottling {
    	protected abstract boolean doWithWrappers(final InvocationData data, final RequestWrapper rw, final ServletWrapper sw) throws Throwable;
    	
    	// the request is the first invocation parameter
    	protected Object getRequestFromData(final InvocationData data) {
    		// The request is expected to be the first parameter of the traced call.
    		final Object request = data.getInvocationParameterAsObject(0);
    		return request;
    	}
    	
		public boolean execute(final InvocationData data) throws Throwable {
            // A call with no parameters or a null request does nothing and returns false.
            if (data.getInvocationParameterCount() > 0) {
                final Object request = getRequestFromData(data);
                if (request != null)
                {
                    final ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
                    final RequestWrapper requestWrapper = objectFactory.getRequestWrapper(request);
                    final ServletWrapper servletWrapper = objectFactory.getServletWrapper(data.getInvocationObject());
                    return doWithWrappers(data, requestWrapper, servletWrapper);                    
                }
	        }
		    return false;
		}

    }
	
	// Tracks errors in static counters shared by all subclasses, so execution
	// shuts off when the wrappers repeatedly cannot be created or used.
	// Subclasses implement doWithWrappers and call executeSafe.
	public abstract static class ServletParameterErrorCounterDelegate extends SafeGetServletWrappers { 
		/**
		 * These counters are static and shared by every subclass, and are updated without
		 * synchronization, so counts from several threads may be lost.
		 */
		private static int sErrorCount = 0;
	    /**
	     * Once set, this flag is never cleared here, so shutoff lasts for the life of the class.
	     */
	    private static boolean sHaveGivenUp = false;
		
	    protected int getMaxErrors() {
	    	return 100;
	    }
		
		protected int getErrorCount() {
			return sErrorCount;
		}
		
		protected void increaseErrorCount() {
			sErrorCount++;
		}
		
		protected boolean isShutoff() {
			return sHaveGivenUp;
		}
		
		protected void setShutoff() {
			sHaveGivenUp = true;
		}
		
	    protected void resetErrorCount() {
	    	/* Only reset error counts after a successful execution, so that
	    	 * repeated failures still reach the limit.
	    	 */
	        sErrorCount = 0;
	    }

	}

}
