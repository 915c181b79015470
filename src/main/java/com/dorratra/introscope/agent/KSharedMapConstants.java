/*
 * Holds string keys and values for a shared map, covering owner keys, node attributes,
 * cross-process flags and node type codes. The private constructor blocks instantiation.
 */
package com.dorratra.introscope.agent;

public class KSharedMapConstants {
	public static final String kApplicationOwnerKey = "Application";
	public static final String kBTCOwnerKey = "BusinessTransactionComponent";
	public static final String kMapNodeType = "nodeType";
	public static final String kApplicationName = "applicationName";
	public static final String kMapNodeLevel = "nodeLevel";
	public static final String kOwnerType ="ownerType";
	/**
	 * Node types are the strings "1", "2" and "3" rather than numbers, so they must be compared as
	 * strings.
	 */
	public static final String kServerNodeType ="1";
	public static final String kClientNodeType ="2";
	public static final String kCompositeNodeType ="3";
	public static final String kCrossProcessMapTracer = "isCrossProcess";
	public static final String kForcedCrossProcessMapTracer = "isForcedCrossProcess";
    private KSharedMapConstants() {
		// constants only, not to be instantiated
	}
}
