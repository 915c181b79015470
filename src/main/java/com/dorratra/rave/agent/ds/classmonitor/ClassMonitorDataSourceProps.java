/*
 * Mutable tunables for the class monitor, starting at these defaults.
 */
package com.dorratra.rave.agent.ds.classmonitor;

final class ClassMonitorDataSourceProps {
		public long maxFileSizeToUpload = 0L;
		public long maxClassesPerRun = 100L;

}
