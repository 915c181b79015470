/*
 * Console appender that sets its layout and binds its writer to System.out or System.err by target
 * name, rebuilding that writer whenever options are activated.
 */
package com.dorratra.util.feedback.log4j;

import com.dorratra.org.apache.log4j.ConsoleAppender;
import com.dorratra.org.apache.log4j.Layout;
import com.dorratra.org.apache.log4j.helpers.LogLog;

public class EncodingConsoleAppender 
extends ConsoleAppender 
{
	
	public EncodingConsoleAppender(Layout aLayout, String target) {
        setLayout(aLayout);
        if(SYSTEM_OUT.equals(target)) {
        	this.target = SYSTEM_OUT;
        	setWriter(createWriter(System.out));
        } else if (SYSTEM_ERR.equalsIgnoreCase(target)) {
        	this.target = SYSTEM_ERR;
        	setWriter(createWriter(System.err));
        } else {
        	// An unmatched name leaves the target field and writer unchanged and only logs
        	// warnings.
        	targetWarn(target);
        }
    }
    public void activateOptions() {
    	// Any target other than SYSTEM_OUT gets a writer on System.err.
    	if(target.equals(SYSTEM_OUT)) {
    		setWriter(createWriter(System.out));
       } else {
    	 setWriter(createWriter(System.err));
    	}
	}
	
	void targetWarn(String val) {
        LogLog.warn(new StringBuffer("[").append(val).append("] should be System.out or System.err.").toString());
        LogLog.warn("Using previously set target, System.out by default.");
    }
	

}
