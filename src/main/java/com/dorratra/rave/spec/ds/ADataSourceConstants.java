package com.dorratra.rave.spec.ds;

/**
 * Data source type names.
 */
public abstract class ADataSourceConstants {

	/*
	 * FILE SYSTEM MONITOR
	 */

	public static final String FS_DATA_SOURCE_TYPE = "FSMonitor";

	/*
	 * DATABASE MONITOR
	 */

	public static final String DB_DATA_SOURCE_TYPE = "DBMonitor";

	/*
	 * RUNTIME CLASS MONITOR
	 */

	public static final String CLASS_MONITOR_DATA_SOURCE_TYPE = "RuntimeClassMonitor";

	/*
	 * JAVA PROPERTIES
	 */

	public static final String PROP_DATA_SOURCE_TYPE = "JavaPropertiesMonitor";

	/*
	 * EPA
	 */

	public static final String EPA_DATA_SOURCE_TYPE = "Change_EPA";

	/*
	 *	DOTNET_RUNTIME
	 */	
	public static final String ASSEMBLY_MONITOR_DATA_SOURCE_TYPE = "RuntimeAssemblyMonitor";

}
