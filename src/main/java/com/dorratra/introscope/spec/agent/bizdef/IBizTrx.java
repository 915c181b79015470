package com.dorratra.introscope.spec.agent.bizdef;

/**
 * Business transaction definition named at four levels: segment, process, transaction and
 * component. Each name can be set after creation.
 */
public interface IBizTrx {
	// unique id
	public long getId();

	// domain
	public String getBizSegmentName();

	public void setBizSegmentName(String segmentName);

	// process
	public String getBizProcessName();

	public void setBizProcessName(String processName);

	// trx
	public String getBizTrxName();

	public void setBizTrxName(String trxName);

	// trx component
	public String getBizTrxComponentName();

	public void setBizTrxComponentName(String componentName);

	// full name
	public String getBizFullName();

	// does this definition have parameters to identify
	public boolean containsPostParams();

	// could this definition contain the data to identify business definition id
	public boolean isIdentifying();

	// Is this definition response based?
	public boolean isResponseBased();
}
