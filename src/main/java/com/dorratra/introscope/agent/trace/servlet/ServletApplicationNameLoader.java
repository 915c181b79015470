package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * This InvocationDataVisitor appends the application name to the StringBuffer.
 */
public class ServletApplicationNameLoader extends ServletInvocationDataHelper.ServletParameterErrorCounterDelegate {
	IModuleFeedbackChannel fFeedback;
	Module fModule;
	StringBuffer fBuffer;
	
	public ServletApplicationNameLoader(final IModuleFeedbackChannel feedback, final Module module, final StringBuffer buffer) {
		fFeedback = feedback;
		fModule = module;
		fBuffer = buffer;
	}
	
	/**
	 * Appends the application name, then clears the shared error count because this call
	 * succeeded.
	 */
	protected boolean doWithWrappers(final InvocationData data, final RequestWrapper rw, final ServletWrapper sw)
	throws Throwable {
		final String appName =  ServletApplicationNameLoader.getAppNameFromServletContext(fFeedback, sw, rw);
		fBuffer.append(appName);
		resetErrorCount();
		return true;
	}

	protected void onError(Throwable t) {
		fFeedback.debug(fModule, 
				"An error occurred while formatting servlet metrics: " + t);
		fFeedback.verbose(t);
	}
	
	/**
	 * Nothing is done once the error limit is reached; callers simply get false from executeSafe.
	 */
	protected void onMaxErrorLimitReached() {
	}	
	
    /**
     * Get the Application name for a servlet, first asking for the servlet context name and if that's not there, 
     * the context path.
     * 
     * @param feedback Feedback channel to log errors to.
     * @param servlet Servlet Wrapper to ask for name.
     * @param request Request Wrapper to ask for name.
     * @return String representing application name.
     */
    public static String getAppNameFromServletContext(IModuleFeedbackChannel feedback, ServletWrapper servlet, RequestWrapper request) {
        String result;
        try {
            result = request.getApplicationNameFromServlet(servlet);
            // An empty name, as from the root context "/", is reported as "rootContext".
            if (result != null && result.equals("")){
                result = "rootContext";
            }
        } catch (ThreadDeath t){
            throw t;
        } catch (Throwable t){
            // Logging is guarded too, so a failing feedback channel cannot stop the fallback name
            // being returned.
            try {
                feedback.verbose(t);
                feedback.error("An error occurred getting the application name: " + t);
            } catch (ThreadDeath td2){
                throw td2;
            } catch (Throwable t2){
                // fall through
            }
            result = "UnknownApp";
        }
        return result;
    }
}
