package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the attributes out of the pieces of statistics XML the broker publishes. The pieces are cut
 * out of a larger document and need not be well formed, so only start tags and their attributes
 * are looked at.
 */
public class MBXMLDataParser {

	/**
	 * Group 1 is the element name and group 2 the run of name="value" attributes. The closing "/"
	 * and ">" are optional, so a tag cut off at the end of a piece still matches. Only
	 * double-quoted attributes are read; the run stops at the first attribute written another way.
	 */
	private static final Pattern START_TAG = Pattern.compile("<(\\w+)((?:\\s+[\\w.:-]+\\s*=\\s*\"[^\"]*\")*)\\s*/?>?");
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.:-]+)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * The attributes of the message flow element, such as BrokerLabel, ExecutionGroupName,
	 * ExecutionGroupUUID, MessageFlowName and the flow's counts and times.
	 */
	public HashMap getMetricMap(String messageFlowXml) {
		return attributesOfFirstElement(messageFlowXml);
	}

	/**
	 * The attributes of each NodeStatistics element as "name:value", in document order, with "---"
	 * between two nodes.
	 */
	public ArrayList getNodeMetricMap(String nodesXml) {
		ArrayList result = new ArrayList();
		Matcher tag = START_TAG.matcher(nodesXml);
		while (tag.find()) {
			// Every other start tag, including the enclosing element, is skipped.
			if (!tag.group(1).equals("NodeStatistics")) {
				continue;
			}
			// The separator goes in only once the list holds something, so it never leads the
			// list.
			if (!result.isEmpty()) {
				result.add("---");
			}
			Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
			while (attribute.find()) {
				result.add(attribute.group(1) + ":" + unescape(attribute.group(2)));
			}
		}
		return result;
	}

	/**
	 * The attributes of the first element of a publish/subscribe statistics piece, such as the
	 * label of a broker or execution group, or the counts of a statistics element.
	 */
	public HashMap getMetricMapPubSub(String statisticsXml) {
		return attributesOfFirstElement(statisticsXml);
	}

	private static HashMap attributesOfFirstElement(String xml) {
		HashMap result = new HashMap();
		Matcher tag = START_TAG.matcher(xml);
		// Only the first start tag counts. Text with no start tag gives an empty map, and a
		// repeated attribute name keeps its last value.
		if (tag.find()) {
			Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
			while (attribute.find()) {
				result.put(attribute.group(1), unescape(attribute.group(2)));
			}
		}
		return result;
	}

	private static String unescape(String value) {
		// "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
