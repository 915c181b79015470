/*
 * Public mutable tunables for the assembly monitor, starting at these defaults.
 */
package com.dorratra.rave.agent.ds.classmonitor;

public final class AssemblyMonitorDataSourceProps {
	public long maxFileSizeToUpload = 0L;
	public long maxClassesPerRun = 100L;
	public long initialWaitTime = 300L;

}
