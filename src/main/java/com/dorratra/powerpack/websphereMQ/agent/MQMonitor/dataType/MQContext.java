package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType;

import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQConstants;

import java.util.Map;
import java.util.Set;

/**
 * Per-context configuration for one PCF inquiry: what to send, how to filter components and which
 * metrics belong to it. The identifier is fixed at construction; everything else is set
 * afterwards.
 */
public class MQContext {

    private Logger logger = Logger.getLogger(MQContext.class);
	private int contextIdentifier;
	private String contextName;
	private String metricComponent;
	
	//Whether to send the inquiry structure only upon the first query, or upon every query:
	private boolean dynamicPCFQuery = true;
	
	//The cluster category. If this is a cluster metric, this member contains its category,
	//otherwise, it is null (i.e., not a cluster metric).
	private String clusterMetricCategory;
	
	//The category where this non-cluster metric is included. If the metric is a cluster metric,
	//it is null.
	private String normalMetricCategory;
	
	/**
	 * Defaults to false, while reportMonitorStats and dynamicPCFQuery default to true.
	 */
	private boolean reportHighlevelQMName;
	private boolean reportMonitorStats = true;
	
	//Used for filtration and to determine the channelName needed in channel status and channel statistics inquiries,
	//since based on the queryLevel it requires both ConnNames and ChannelNames.
	private String[] componentName_Filters;
	
	//The PCF identifier of the component name which is used for filtration and to determine the channelName needed in channel status and channel statistics inquiries,
	//since based on the queryLevel it requires both ConnNames and ChannelNames.
	private int componentPCFParameterIdentifier;
	
	/**
	 * Raw Set; the code here never checks its element type or whether it is null.
	 */
	private Set responseHeaderItemPCFParameterIdentifiers;
	
	//This map mainly contains the metrics which belong to this context:
	private Map traceInfoMap;
	
	/**
	 * Stored and returned as the same array reference, so a caller that edits the array also
	 * changes what this context holds.
	 */
	private PCFParameter[] inquiryParameters;
	/**
	 * Zero until setInquiryKey is called.
	 */
	private int inquiryKey;
	
	//This flag indicates that this context is only supported in the z/OS platform (and unsupported in the rest of platforms)
	private boolean zosSpecific = false;
	/**
	 * Independent of zosSpecific; nothing here stops both flags from being true at once.
	 */
	private boolean zosUnsupported = false;


	
	/**
	 * The identifier indexes MQConstants.ContextNames, so it must be a valid index into that array
	 * or construction throws ArrayIndexOutOfBoundsException.
	 */
	public MQContext(int contextIdentifier) {
		
		this.contextIdentifier = contextIdentifier;
		// The name is resolved once here and never recomputed, so later changes to ContextNames do
		// not reach existing contexts.
		this.contextName = MQConstants.ContextNames[contextIdentifier];
		
	}
	
	
	public void setDynamicPCFQuery(boolean dynamicPCFQuery) {
		this.dynamicPCFQuery = dynamicPCFQuery;
	}
	
	public void setClusterMetricCategory(String clusterMetricCategory) {
		this.clusterMetricCategory = clusterMetricCategory;
	}
	
	public void setNormalMetricCategory(String normalMetricCategory) {
		this.normalMetricCategory = normalMetricCategory;
	}
	
	
	/**
	 * The array is kept by reference, not copied.
	 */
	public void setComponentName_Filters(String[] componentNameFilters) {
		this.componentName_Filters = componentNameFilters;
	}
	
	
	public void setReportHighlevelQMName(boolean reportHighlevelQMName) {
		this.reportHighlevelQMName = reportHighlevelQMName;
	}
	
	
	public void setInquiryKey(int inquiryKey) {
		this.inquiryKey = inquiryKey;
	}
	
	
	public void setInquiryParameters(PCFParameter[] parameters) {
		this.inquiryParameters = parameters;
	}
	
	
	public void setMetricComponent(String metricComponent) {
		this.metricComponent = metricComponent;
	}
	
	
	
	/**
	 * Kept by reference; a null map is accepted and handed back as null by getTraceInfoMap.
	 */
	public void setTraceInfoMap(Map map) {
		this.traceInfoMap = map;
	}
	
	
	
	
	public void setResponseHeaderItemPCFParameterIdentifiers(Set responseHeaderItemPCFParameterIdentifiers) {
		this.responseHeaderItemPCFParameterIdentifiers = responseHeaderItemPCFParameterIdentifiers;
	}
	
	
	public void setComponentPCFParameterIdentifier(int componentPCFParameterIdentifier) {
		this.componentPCFParameterIdentifier = componentPCFParameterIdentifier;
	}
	
	public void setReportMonitorStats(boolean reportMonitorStats) {
		this.reportMonitorStats = reportMonitorStats;
	}
	
	
	public boolean isDynamicPCFQuery() {
		return dynamicPCFQuery;
	}
	
	
	public int getContextIdentifier() {
		return this.contextIdentifier;
	}
	
	public String getContextName() {
		return this.contextName;
	}
	
	public String[] getComponentName_Filters() {
		return this.componentName_Filters;
	}
	
	public boolean isReportHighlevelQMName() {
		return this.reportHighlevelQMName;
	}
	
	public int getInquiryKey() {
		return this.inquiryKey;
	}
	
	public PCFParameter[] getInquiryParameters() {
		return this.inquiryParameters;
	}
	
	public String getMetricComponent() {
		return this.metricComponent;
	}
	
	public String getClusterMetricCategory() {
		return this.clusterMetricCategory;
	}
	
	public String getNormalMetricCategory() {
		return this.normalMetricCategory;
	}
	
	
	public Map getTraceInfoMap() {
		return this.traceInfoMap;
	}
	
	public Set getResponseHeaderItemPCFParameterIdentifiers() {
		return this.responseHeaderItemPCFParameterIdentifiers;
	}
	
	
	public int getComponentPCFParameterIdentifier() {
		return this.componentPCFParameterIdentifier;
	}
	
	

	public boolean isReportMonitorStats() {
		return this.reportMonitorStats;
	}
	
	public void setZOSSpecific(boolean zosSpecific) {
		this.zosSpecific = zosSpecific;
	}
	
	public boolean isZOSSpecific() {
		return zosSpecific;
	}
	
	public void setZOSUnsupported(boolean zosUnsupported) {
		this.zosUnsupported = zosUnsupported; 
	}
	
	public boolean isZOSUnsupported() {
		return zosUnsupported;
	}
}
