/*
 * Launcher for the EPAgent. It first runs two preflight checks: one for a Java version of at least
 * 1.3, and one for the Xerces library. It calls EPAgent.main with the same arguments only when the
 * checks report no problem.
 */
package com.dorratra.introscope.api;

import com.dorratra.introscope.epagent.EPAgent;
import com.dorratra.util.preflight.PreflightCaptain;
import com.dorratra.util.preflight.modules.IPreflightModule;
import com.dorratra.util.preflight.modules.JavaVersionModule;
import com.dorratra.util.preflight.modules.LibraryDescriptor;
import com.dorratra.util.preflight.modules.LibraryListModule;

public class IntroscopeEPAgent  {
	public static final String kEPAWrongJavaVersion = "Java 1.3 or greater is required to run the EPAgent.";
	public static final String kEPAJavaVersionUnknown = "Java 1.3 or greater is required to run the EPAgent.";
	
	/**
	 * Preflight module that looks only for the Xerces library and, on failure, tells the user
	 * which jar should hold it.
	 */
	private static class EPAIntroscopeServicesModule extends LibraryListModule {
		public EPAIntroscopeServicesModule() {
			super(new LibraryDescriptor[] {LibraryDescriptor.getXercesDescriptor()},
					"These libraries are stored in IntroscopeServices.jar, which should be in your classpath.");
		}
	}
	
	public static void main(String[] args) {
		// The agent is started only when this call returns false; a true result ends main without
		// starting anything.
		boolean haveProblems = PreflightCaptain.performCheckWithExit(new IPreflightModule[] {
			new JavaVersionModule(1,3,0, kEPAWrongJavaVersion, kEPAJavaVersionUnknown),
			new EPAIntroscopeServicesModule()
		}, false);
		if (!haveProblems) {
			EPAgent.main(args);
		}
	}
}
