package com.dorratra.introscope.agent.trace.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

/**
 * Replaces {iviewname} and {rolename} in a metric name with the IView and role read from the first
 * invocation parameter, or with placeholder text when they cannot be read.
 */
public class IViewNameFormatter implements INameFormatter {

	private final IModuleFeedbackChannel fLogOutput;
	
	/**
	 * Name if the IView is unknown.
	 */
	private static final String kUnknownIViewName = "<UnknownIView>";
	
	private static final String kUnknownRoleName = "<UnknownRole>";
	
	/**
	 * Used when lookup fails, so the split below still yields "<UnknownRole>" and
	 * "<UnknownIView>".
	 */
	private static final String kDefaultIViewAndRole = kUnknownIViewName + '/' + kUnknownRoleName;

	/**
	 * Cached on the first successful lookup and reused for every later call, whatever the class of
	 * the first parameter.
	 */
	private Method fGetComponentContext = null;
	private Method fGetContextName = null;
	
	/**
	 * Placeholder in the name for the iview name.
	 * The default placeholder is <code>{iviewname}</code>.
	 */
	private static final String kIViewPlaceHolder = "{iviewname}";
	
	private static final String kRolePlaceHolder = "{rolename}";
	
	public IViewNameFormatter(IAgent agent) {
		fLogOutput = agent.IAgent_getModuleFeedback();
	}
	
	public String INameFormatter_format(String name, InvocationData data) {
		/*
		 * The first parameter should be an IView object with a public method
		 * getComponentContext(), that returns an IComponentContext on which 
		 * getContextName() could be invoked to retrieve the name.
		 */

		String iViewName = kUnknownIViewName;
		String roleName = kUnknownRoleName;
		// Requires more than one parameter even though only parameter 0 is read.
		if (data.hasInvocationParametersAvailable() && data.getInvocationParameterCount() > 1) {
			Object target = data.getInvocationParameterAsObject(0);
			String iViewAndRole = kDefaultIViewAndRole;
			try {
				if (null != fGetComponentContext && null != fGetContextName) {
					/*
					 * If we already know what methods we need to access, don't waste time.
					 */
					iViewAndRole = (String) fGetContextName.invoke(fGetComponentContext.invoke(target, null), null);
				} else {
					/*
					 * Look up getComponentContext().getContextName() on the first parameter
					 * and remember the methods for later calls.
					 */
					fGetComponentContext = target.getClass().getMethod("getComponentContext", null);
					// The reflected method is stored before the second lookup, so if that lookup
					// fails the next call finds only one cached method and repeats the full
					// lookup.
					target = fGetComponentContext.invoke(target, null);
					fGetContextName = target.getClass().getMethod("getContextName", null);
					iViewAndRole = (String) fGetContextName.invoke(target, null);
				}
			} catch (ThreadDeath td) {
				// Rethrown so a thread being stopped is not swallowed by the catch-all below.
				throw td;
			} catch (Throwable t) {
				fLogOutput.verbose( 
					"[ IViewNameFormatter ] Could not get IView name for \"" 
					+ name + "\" because of: " + t.toString() + " - " + t.getMessage());
			}
			
			/* We can have ":" in the IView name. For that reason we have to replace them
			 * with "-".
			 */
			iViewAndRole = StringUtils.replaceCharAndTrim(iViewAndRole, ':', '-');
			
			/*
			 * The context name is split at the last "/" into the role name and the IView name.
			 */
			int lastSlash = iViewAndRole.lastIndexOf('/');
			// Everything before the last slash is the role, so "a/b/view" gives role "a/b" and
			// IView "view"; with no slash the role stays unknown.
			if (-1 != lastSlash) {
				roleName = iViewAndRole.substring(0, lastSlash);
				iViewName = iViewAndRole.substring(lastSlash + 1);
			} else {
				iViewName = iViewAndRole;
			}
		} else {
			// Without parameters both placeholders receive the unknown names.
			fLogOutput.verbose("[ IViewNameFormatter ] Parameters not available. Use Trace...WithParameters:");
		}
		
		String newName = StringUtils.replace(name, kIViewPlaceHolder, iViewName);
		newName = StringUtils.replace(newName, kRolePlaceHolder, roleName);
		return newName; 
	}
}
