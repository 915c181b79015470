package com.dorratra.soaextension.tibcoems.agent;

/**
 * Holds one metric's settings: its method name, monitoring level, metric type, recorder kind and
 * visibility. TibcoEMSFilter.shouldReportMetric reads the level and visibility.
 */
public class TibcoEMSMetricInfo
{
	private String monitoringLevel;
	private String methodName;
	private int metricType;
	private int dataRecorder;
	/**
	 * The constructor does not set this, so it stays 0 until setVisibility is called. Once the XML
	 * file has loaded, shouldReportMetric suppresses metrics left at 0.
	 */
	private int visibility;

	public TibcoEMSMetricInfo(String method, String monitoringLevel,
			int metricType, int dataRecorder)
	{
		this.dataRecorder = dataRecorder;
		this.methodName = method;
		this.monitoringLevel = monitoringLevel;
		this.metricType = metricType;
	}

	public String getMonitoringLevel()
	{
		return monitoringLevel;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public int getMetricType()
	{
		return metricType;
	}

	public int getDataRecorder()
	{
		return dataRecorder;
	}

	public void setMonitoringLevel(String monitoringLevel)
	{
		this.monitoringLevel = monitoringLevel;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public void setMetricType(int metricType)
	{
		this.metricType = metricType;
	}

	public void setDataRecorder(int dataRecorder)
	{
		this.dataRecorder = dataRecorder;
	}

	public int getVisibility()
	{
		return visibility;
	}

	public void setVisibility(int visibility)
	{
		this.visibility = visibility;
	}
}
