/*
 * Constants for business definitions: HTTP header names, XML tag names for segment, process,
 * transaction and component, and keys for transaction data and agent properties.
 */
package com.dorratra.introscope.spec.agent.bizdef;

public final class KBizDefConstants {

	public static final int kBizParameterValueMaximumSize = 10000;

	public static final String kBizHostHeaderName = "host";

	public static final String kBizXWTGHeaderName = "x-wtg-info";

	/**
	 * Unlike the fields around it, this one is not final, so any code can reassign it and every
	 * later reader sees the new value.
	 */
	public static String kBizXWTGINFOHeaderStartValue = "clear ";
	
	/**
	 * kBizDefinition and kBizDomain are spaced display strings, while the tag constants below are
	 * the CamelCase XML element names.
	 */
	public static final String kBizDefinition = "Business Definition";
	
	// Domain tag in XML
	public static final String kBizDomain = "Business Segment";
	
	// XML: <BusinessSegment
	// name="default">
	public static final String kBizSegmentTag = "BusinessSegment";
	
	// Process tag in XML
	public static final String kBizProcessTag = "BusinessProcess";
	
	// Transaction tag in XML 
	public static final String kBizTransactionTag = "BusinessTransaction";
	
	// Transaction component tag in XML
	public static final String kBizTransactionComponentTag = "BusinessTransactionComponent";

	public static final String kBizTrxData = "BusinessTrxData";

	public static final String kBizTrxDataUsedForSendingTrace = "BusinessTrxDataUsedForSendingTrace";

	public static final String kBizDefIdentified = "introscope.agent.bizDefIdentified";

	public static final String kBizHttpParamSetKey = "introscope.agent.bizHttpParamSet";

	public static final String kBizMetricResourceKey = "BusinessMetricResourceKey";

	public static final String kBizDefModuleName = "BizTrxDef";
	
}
