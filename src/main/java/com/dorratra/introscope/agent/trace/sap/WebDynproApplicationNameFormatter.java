package com.dorratra.introscope.agent.trace.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

/**
 * Fills exactly one Web Dynpro placeholder in a metric name from the application deployable object
 * part of the first parameter. Names without a {wd_nf_wily...} placeholder are returned unchanged.
 */
public class WebDynproApplicationNameFormatter implements INameFormatter {

	/**
	 * Marker that must appear for any formatting to happen, and also the prefix shared by the
	 * three specific placeholders.
	 */
	private static final String WD_NF_WILY	  			= "{wd_nf_wily";
	private static final String WD_NF_WILY_SHORT		= "{wd_nf_wily_short}";
	private static final String WD_NF_WILY_LONG 		= "{wd_nf_wily_long}";
	private static final String WD_NF_WILY_OBJNAME 		= "{wd_nf_wily_objname}";
	/**
	 * The method name is spelled this way on purpose, because it is looked up by reflection and
	 * must match the target exactly.
	 */
	private static final String M_getApplicationDeployableObjecPart = "getApplicationDeployableObjecPart";
	private static final String M_getShortName = "getShortName";
	private static final String M_getLongName = "getLongName";
	private static final String M_getDeployableObjectName = "getDeployableObjectName";
	
	private final IModuleFeedbackChannel fLogOutput;

	public WebDynproApplicationNameFormatter(IAgent agent) {
		fLogOutput = agent.IAgent_getModuleFeedback();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.INameFormatter#INameFormatter_format(java.lang.String, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public String INameFormatter_format(String stOriginal, InvocationData invocationData) {
			
		if (fLogOutput.isDebugEnabled()) fLogOutput.debug("[WebDynproNameFormatter] INameFormatter_format invoked with metric name: " + stOriginal);
		
		// Not a WebDynpro name, leave it as it was
		if (stOriginal.indexOf(WD_NF_WILY) < 0 ) return stOriginal;
		
		// Formatted Name
		String stFormattedName = null;
		
		// Any failure during the reflective calls, including a null first parameter or a missing
		// method, returns the original name unchanged.
		try {
			// check that the signature has parameters
			if (invocationData.getInvocationParameterCount()==0) {
				if (fLogOutput.isDebugEnabled()) fLogOutput.debug("[WebDynproNameFormatter] InvocationData has no params");
				return stOriginal;
			}

			// get the Application Deployable Object Part from the first parameter
			Object webDynproComponent = invocationData.getInvocationParameterAsObject(0);
			Method method = webDynproComponent.getClass().getMethod(M_getApplicationDeployableObjecPart,null);
			Object oADOPart = method.invoke(webDynproComponent,null);
			
			// Only the first matching placeholder is replaced, checked in the order short, long,
			// object name; the others are left in the name.
			if (stOriginal.indexOf(WD_NF_WILY_SHORT) > -1) {
				// setup the short name
				method = oADOPart.getClass().getMethod(M_getShortName,null);
				String shortName = (String)method.invoke(oADOPart,null);
				stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_SHORT, shortName);
			} else if (stOriginal.indexOf(WD_NF_WILY_LONG) > -1) {
				// setup the long name
				method = oADOPart.getClass().getMethod(M_getLongName,null);
				String longName = (String)method.invoke(oADOPart,null);
				stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_LONG, longName);
			} else if (stOriginal.indexOf(WD_NF_WILY_OBJNAME) > -1) {
				// setup the objname
				method = oADOPart.getClass().getMethod(M_getDeployableObjectName,null);
				String objectName = (String)method.invoke(oADOPart,null);
				stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_OBJNAME, objectName);
			} else {
				// no placeholder --> return the name 
				return stOriginal;
			}
			
		} catch (Throwable t) {
			// Logged without an isDebugEnabled guard, unlike the other debug calls here.
			fLogOutput.debug("[WebDynproNameFormatter] Error formatting Web Dynpro Application Name: " + t.toString());
			return stOriginal;
		} 

		if ( fLogOutput.isDebugEnabled() ) fLogOutput.debug("[WebDynproNameFormatter] Modified metric name: "+stOriginal+", new metric name is: "+stFormattedName);
		
		return stFormattedName;
	}

}
