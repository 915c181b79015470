/*
 * Pairs an AgentName with an AgentMetric to identify one metric, and renders that pair as URL
 * strings in several forms. Instances come from the public constructors or the static getMetric
 * factories, whose string forms split a full name at a pivot separator into agent and metric
 * parts. The URL accessors join the agent's process URL with the metric's suffixing or attribute
 * URL, optionally swapping in a simplified domain. Equality and hashing rest on the two parts, and
 * externalization writes and reads them in the same order.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Identifies a unique metric in the system by its agent name and its agent metric.
 * 
 * <p>The full metric name consists of the agent name, followed by the metric prefix
 * and the attribute name.</p>
 */
public final class Metric implements Externalizable
{
	/**
	 * Shared zero-length array for callers that need an empty Metric[] without allocating one.
	 */
	public static final Metric kEmptyMetricArray[] = new Metric[] {};

	public static Metric getMetric(AgentName process, AgentMetric attribute)
	{
		return new Metric(process, attribute);
	}

	/**
	 * Uses MetricTypes.kUnknownType and turns a parse failure into an unchecked
	 * IllegalArgumentException whose message is just the attribute name; the original exception is
	 * dropped.
	 */
	public static Metric getMetric(MetricPrefix fullPath, String attributeName)
	{
		try
			{
				return getMetric(fullPath, attributeName, MetricTypes.kUnknownType);
			}
		catch (BadlyFormedNameException e)
			{
				throw new IllegalArgumentException(attributeName);
			}
	}
	public static Metric getMetric(MetricPrefix fullPath, String attributeName, int typeCookie) throws BadlyFormedNameException
	{
		// Joins the prefix's full path URL and the attribute with ':' and parses the result back
		// through the string constructor, so prefix URL P and attribute "Count" become "P:Count".
		return getMetric(new StringBuffer().append(fullPath.getFullPathURL()).append(":").append(attributeName).toString(), typeCookie);
	}
	public static Metric getMetric(String fullAttributeString, int typeCookie) throws BadlyFormedNameException
	{
		return new Metric(fullAttributeString, typeCookie);
	}

	private AgentName fProcess;
	private AgentMetric fMetric;

	private static final long serialVersionUID = -7691216710730970033L;

	public Metric(AgentName process, AgentMetric metric)
	{
		fProcess = process;
		fMetric = metric;
	}

	/**
	 * Parsing tries the pivot '|' first and falls back to ':' only when that gives -1; if both
	 * give -1 the name is rejected with a BadlyFormedNameException carrying the localized
	 * Metric_Name_Is_Badly_Formed message.
	 */
	public Metric(String fullAttributeString, int typeCookie) throws BadlyFormedNameException
	{
		int index = AgentName.findIndexOfPivotSeparatorInFullPath(fullAttributeString, "|");
		if (index == -1)
			{
				index = AgentName.findIndexOfPivotSeparatorInFullPath(fullAttributeString, ":");
				if (index == -1)
					{
						ILocalizableMessage message = new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", fullAttributeString, false);
						throw new BadlyFormedNameException(new StringBuffer().append("Invalid metric name: \"").append(fullAttributeString).append("\"").toString(), message);
					}
			}
		// The separator character itself is dropped: text before the index becomes the agent name,
		// text after it the agent metric typed with typeCookie.
		String firstPart = fullAttributeString.substring(0, index);
		String secondPart = fullAttributeString.substring(index + 1);
		fProcess = AgentName.getAgentName(firstPart);
		fMetric = AgentMetric.getAgentMetric(secondPart, typeCookie);
	}

	/**
	 * No-argument constructor required by Externalizable; both fields stay null until readExternal
	 * fills them, so URL and hash calls throw NullPointerException before then.
	 */
	public Metric()
	{}


	public AgentName getAgentName()
	{
		return fProcess;
	}


	public AgentMetric getAgentMetric()
	{
		return fMetric;
	}

	public String getMetricUrl()
	{
		String processURL = fProcess.getProcessURL();
		String suffixingAttributeURL = fMetric.getSuffixingAttributeURL();
		StringBuffer sb = new StringBuffer(processURL.length() + suffixingAttributeURL.length());
		sb.append(processURL);
		sb.append(suffixingAttributeURL);
		return sb.toString();
	}
	public String getMetricUrlWithoutDomain()
	{

		String processURL = getAgentName().getProcessURLWithoutDomain();
		String suffixPlusAttribute = getAgentMetric().getSuffixingAttributeURL();
		StringBuffer sb = new StringBuffer(processURL.length() + suffixPlusAttribute.length());
		sb.append(processURL);
		sb.append(suffixPlusAttribute);
		return sb.toString();
	}
	public String getMetricUrlWithSimpleDomain(IStringLocalizer localizer)
	{
		// Business application metrics are rendered as the bare attribute URL, with no agent or
		// domain part.
		if (isBusinessApplicationMetric(localizer))
			{
				return getMetricUrlWithMetricPrefix();
			}

		String fullDomain = getAgentName().getDomain();
		String simpleDomain = DomainNameConverter.convertName(fullDomain);

		String processURL = getAgentName().getProcessURLWithoutDomain();
		String suffixPlusAttribute = getAgentMetric().getSuffixingAttributeURL();
		// Capacity covers simple domain, one '|', process URL and suffix; the result is
		// simpleDomain|processURL followed by the suffixing attribute URL.
		StringBuffer sb = new StringBuffer(simpleDomain.length() + 1 + processURL.length() + suffixPlusAttribute.length());
		sb.append(simpleDomain);
		sb.append('|');
		sb.append(processURL);
		sb.append(suffixPlusAttribute);
		return sb.toString();
	}

	public String getMetricUrlWithMetricPrefix()
	{
		String suffixPlusAttribute = getAgentMetric().getAttributeURL();
		StringBuffer sb = new StringBuffer(suffixPlusAttribute.length());
		sb.append(suffixPlusAttribute);
		return sb.toString();
	}

	public String getName()
	{
		return getAgentMetric().getAttributeName();
	}
	public int getAttributeType()
	{
		return getAgentMetric().getAttributeType();
	}
	public MetricPrefix getMetricPrefix()
	{
		return MetricPrefix.getMetricPrefix(fProcess, fMetric.getAgentMetricPrefix());
	}

	public String toString()
	{
		return getMetricUrl();
	}
	public boolean equals(Object pCompareTo)
	{
		if (this == pCompareTo)
			{
				return true;
			}
		else if (pCompareTo == null)
			{
				return false;
			}

		Assertion.wilyAssert(((pCompareTo instanceof Metric)));

		Metric compareTo = (Metric) pCompareTo;
		// Parts are compared by reference, so two metrics are equal only when they hold the very
		// same AgentName and AgentMetric objects.
		return (fProcess == compareTo.fProcess && fMetric == compareTo.fMetric);
	}

	public int hashCode()
	{
		// Identical parts give identical hashes, which keeps this consistent with equals.
		return fProcess.hashCode() ^ fMetric.hashCode();
	}
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Order must match readExternal: agent name, then agent metric.
		out.writeObject(fProcess);
		out.writeObject(fMetric);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fProcess = (AgentName) in.readObject();
		fMetric = (AgentMetric) in.readObject();
	}

	/**
	 * Combines the persistent ids of the agent name (upper 32 bits) and the agent metric
	 * (lower 32 bits); returns -1 if either id is unknown.
	 */
	public long getMetricID()
	{
		int agentNameID = fProcess.getPersistentID();
		int agentMetricID = fMetric.getPersistentID();
		if (agentNameID == TrackedMetaData.kInvalidID || agentMetricID == TrackedMetaData.kInvalidID)
			{
				return -1L;
			}
		// Example: agent name id 3 and agent metric id 5 give (3 << 32) | 5 = 12884901893.
		return (long) agentNameID << 32 | (long) agentMetricID;
	}

	public boolean isBusinessApplicationMetric(IStringLocalizer localizer)
	{
		// The result depends on the localizer passed in: the metric qualifies when its agent name
		// starts with the string the localizer returns for this key.
		String businessApplicationAgentName = localizer.IStringLocalizer_getLocalizedString("Business_Application_Metric_Virtual_Agent_Name");
		return getAgentName().getAgentName().startsWith(businessApplicationAgentName);
	}

	public boolean isCustomerExperienceMetric()
	{
		// True when the fixed marker string is found in the agent metric prefix's path URL at an
		// index greater than zero.
		return getAgentMetric().getAgentMetricPrefix().getPathURL().indexOf("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg") > 0;
	}

}
