/*
 * Central constants for the broker monitoring agent: the module name, the path of the properties
 * resource, the metric path prefixes, and a table that pairs metric names with the broker
 * statistics they come from.
 */
package com.dorratra.introscope.soa.wmbroker.util;

public interface IWmBrokerAgentConstants {

	String msg_startup_lib_error = "Unable to start WmBrokerAgent due to missing libraries. Please refer documentation for configuration details.";
	/**
	 * configFileName is a path relative to the classpath root. WmBrokerAgentConfig loads it
	 * through its class loader, not from the working directory.
	 */
	String kModule = "WmBrokerAgent", configFileName = "config/WilyWMBrokerMonitor.properties";
	
	/**
	 * Each prefix is a pipe-separated metric path with numbered placeholders {0} to {3} that the
	 * caller fills. The event type prefix and the broker stat prefix are the same text.
	 */
	String metric_prefix_client_group = "WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}|Client Groups";
	String metric_prefix_client_stat = "WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}|Client Groups|{3}|Clients";
	String metric_prefix_event_type = "WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}";
	/**
	 * Unlike the other prefixes, this one ends in a pipe, so a metric name can be appended
	 * directly after it.
	 */
	String metric_prefix_utilization = "WebMethods Broker|Broker Server on {0} at {1}|Utilization|Storage Statistics|";
	String metric_prefix_broker_stat = "WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}";

	// Metric name suffix paired with the broker statistics field it is read from
	Object[][] objStatFields = 
	{ 
			{":Number of Clients","numClients"},
			{":Total Documents Published by Clients","numEventsPublished"},
			{":Number of Document Types","numEventTypes"},
			{":Total Documents Published by Broker","numTracesPublished"},
			{":Total Documents Delivered by Clients","numEventsDelivered"},
			{":Total Documents Queued for Clients", "numEventsQueued"},			
			{"|Retry Queue:Max Publishes", "retryQueueMaxPublishes"},
			{"|Retry Queue:Max Events", "retryQueueMaxEvents"},
			{"|Retry Queue:Next Operation Sequence Number", "retryQueueNextOpSequenceNum"}, 
			{"|Retry Queue:Reserved Total Publishes", "retryQueueReservedTotalPublishes"},
			{"|Retry Queue:Reserved Volatile Publishes", "retryQueueReservedVolatilePublishes"},
			{"|Retry Queue:Reserved Guaranteed Events", "retryQueueReservedGuaranteedEvents"},
			{"|Retry Queue:Reserved Volatile Events", "retryQueueReservedVolatileEvents"},
			{"|Retry Queue:Current Publishes", "retryQueueCurrentPublishes"}, 
			{"|Retry Queue:Current Events", "retryQueueCurrentEvents"},
			{"|Retry Queue:Number of Attempts", "retryQueueNumberOfAttempts"},
			{"|Trace:Number of Events Queued", "traceNumEventsQueued"}, 
			{"|Trace:Queue Length", "traceQueueLength"},
			{"|Trace:Queue Byte Size", "traceQueueByteSize"} };
			
}
