/*
 * Holds string constants, most of them property keys under the introscope.agent prefix, plus a few
 * bare values. The class is abstract and has only static fields, so it is read directly and cannot
 * be instantiated.
 */
package com.dorratra.introscope.agent;

public abstract class KAgentConstants {
    public static final String kBlameTypeKey = "introscope.agent.blame.type";
	public static final String kIsOldConfig = "introscope.agent.configuration.old";
    /**
     * Not a dotted introscope.agent key; the plain string "boundary" sits among the keys as a
     * value.
     */
    public static final String kBoundaryBlameType = "boundary";
    /**
     * Like kBoundaryBlameType, this is a bare name rather than a dotted property key.
     */
    public static final String kErrorFeatureKey = "ErrorFeature";
    
    public static final String kHostNameKey = "introscope.agent.hostName";
    public static final String kHostNameAsFqdn = "introscope.agent.display.hostName.as.fqdn";
    public static final String kBizRecordingEnabledKey= "introscope.agent.bizRecording.enabled";
    
	//in tt if we need to recorded sockets used in this transaction
    public static final String kNetInterfaceNameKey ="introscope.agent.primary.net.interface.name";
    public static final String kReportSocketsInTT ="introscope.agent.sockets.reportInTT";
    
    // App Map controllable properties
    public static final String kReportToAppMap = "introscope.agent.sockets.managed.reportToAppmap";
    /**
     * These four keys, together with kReportToAppMap, share the sockets.managed prefix; they split
     * reporting by class or method and by application or BT edge.
     */
    public static final String kReportClassApplicationEdge = "introscope.agent.sockets.managed.reportClassAppEdge";
    public static final String kReportMethodApplicationEdge = "introscope.agent.sockets.managed.reportMethodAppEdge";
    public static final String kReportClassBTEdge = "introscope.agent.sockets.managed.reportClassBTEdge";
    public static final String kReportMethodBTEdge = "introscope.agent.sockets.managed.reportMethodBTEdge";

    public static final String kCharEncodingPropKey="introscope.agent.charEncoding";

    public static final String kSubNetworksPath = "introscope.agent.subnetworks.path";
    public static final String kIPFamilyOrder = "introscope.agent.ip.family.order";
    public static final String kFallbackDomainName = "introscope.agent.fallback.domain.name";
}
