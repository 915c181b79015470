/*
 * Holds shared constants for cross-process data: two string keys, two int context codes (100 and
 * 101), and the JNDI name of a user work area.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

public abstract class ACrossProcessData implements ICrossProcessData {
	public static final String kCrossProcessDataKey = "CorCrossProcessData" ;
	public static final String kCrossProcessSeqNoKey = "SeqNoCrossProcessData";
	
	public static final int     kAppServerContext = 100;
	public static final int     kWebContext = 101; 
	public static final String kWorkAreaJNDIName = "java:comp/websphere/UserWorkArea";
	
}
