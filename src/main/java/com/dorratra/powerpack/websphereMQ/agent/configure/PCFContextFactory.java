/*
 * Holds five shared, static, initially empty raw HashMaps, one per kind of PCF context, open to
 * reading and change from any class.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

import java.util.HashMap;

public class PCFContextFactory {
	public static HashMap QueueManagerPCFContext = new HashMap();
	public static HashMap QueueManagerInquiryPCFContext = new HashMap();

	public static HashMap QueuePCFContext = new HashMap();

	public static HashMap ChannelPCFContext = new HashMap();

	public static HashMap CreateQueuePCFContext = new HashMap();
}
