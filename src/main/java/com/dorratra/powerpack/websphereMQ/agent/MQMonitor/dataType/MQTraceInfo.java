/*
 * Describes one metric read from a PCF response: the parameter identifier that carries it, its
 * name and value type, an optional integer-map key for coded values, and flags for which report
 * trees it belongs to. All three constructors pass their arguments to initialize, so the shorter
 * ones differ only in the defaults they supply for the tree flags. Every field is fixed at
 * construction except the visibility classification.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType;

import com.dorratra.org.apache.log4j.Logger;

public class MQTraceInfo {

    private Logger logger = Logger.getLogger(MQTraceInfo.class);
	private int pcfParameterIdentifier;
	private String metricName;
	private int valueType;
	private boolean isDynamicMetric;
	/**
	 * This class only stores and returns the key; it looks nothing up.
	 */
	private String integerMapKey;
	private int metricVisibilityClassification;
	private String propertyTypeMetricPath;
	private boolean includeInClusterTree;
	private boolean includeInNormalTree;
	private boolean includeInClusterWorkloadTree;
	private boolean includeInLastCheckTree;
	
	
	public MQTraceInfo(int pcfParameterIdentifier, String metricName, int valueType, boolean isDynamicMetric, String integerMapKey, int metricVisibilityClassification, String propertyTypeMetricPath, boolean includeInClusterTree, boolean includeInNormalTree, boolean includeInClusterWorkloadTree, boolean includeInLastCheckTree) {
		this.initialize(pcfParameterIdentifier, metricName, valueType, isDynamicMetric, integerMapKey, metricVisibilityClassification, propertyTypeMetricPath, includeInClusterTree, includeInNormalTree, includeInClusterWorkloadTree, includeInLastCheckTree);
	}
	
	
	/**
	 * Same as the full constructor, but includeInLastCheckTree is always false.
	 */
	public MQTraceInfo(int pcfParameterIdentifier, String metricName, int valueType, boolean isDynamicMetric, String integerMapKey, int metricVisibilityClassification, String propertyTypeMetricPath, boolean includeInClusterTree, boolean includeInNormalTree, boolean includeInClusterWorkloadTree) {
		this.initialize(pcfParameterIdentifier, metricName, valueType, isDynamicMetric, integerMapKey, metricVisibilityClassification, propertyTypeMetricPath, includeInClusterTree, includeInNormalTree, includeInClusterWorkloadTree, false);
	}
	
	
	/**
	 * Short form for an ordinary metric: it goes only into the normal tree, and the cluster,
	 * cluster-workload and last-check flags are all false.
	 */
	public MQTraceInfo(int pcfParameterIdentifier, String metricName, int valueType, boolean isDynamicMetric, String integerMapKey, int metricVisibilityClassification, String propertyTypeMetricPath) {
		this.initialize(pcfParameterIdentifier, metricName, valueType, isDynamicMetric, integerMapKey, metricVisibilityClassification, propertyTypeMetricPath, false, true, false, false);
	}
	
	
	/**
	 * The constructors share this method so every field is assigned in one place. A new field
	 * needs a parameter here and a default in each shorter constructor.
	 */
	private void initialize(int pcfParameterIdentifier, String metricName, int valueType, boolean isDynamicMetric, String integerMapKey, int metricVisibilityClassification, String propertyTypeMetricPath, boolean includeInClusterTree, boolean includeInNormalTree, boolean includeInClusterWorkloadTree, boolean includeInLastCheckTree) {
		this.pcfParameterIdentifier = pcfParameterIdentifier;
		this.metricName = metricName;
		this.valueType = valueType;
		this.isDynamicMetric = isDynamicMetric;
		this.integerMapKey = integerMapKey;
		this.metricVisibilityClassification = metricVisibilityClassification;
		this.propertyTypeMetricPath = propertyTypeMetricPath;
		this.includeInClusterTree = includeInClusterTree;
		this.includeInNormalTree = includeInNormalTree;
		this.includeInClusterWorkloadTree = includeInClusterWorkloadTree;
		this.includeInLastCheckTree = includeInLastCheckTree;
	}
	
	
	
	
	public String getMetricName() {
		return this.metricName;
	}
	
	
	public int getValueType() {
		return this.valueType;
	}
	
	
	/**
	 * Returns the isDynamicMetric constructor argument as given.
	 */
	public boolean isDynamic() {
		return this.isDynamicMetric;
	}
	
	
	
	public String getIntegerMapKey() {
		return this.integerMapKey;
	}
	
	
	public int getPCFParameterIdentifier() {
		return this.pcfParameterIdentifier;
	}
	
	
	public boolean isIncludeInClusterTree() {
		return includeInClusterTree;
	}
	
	
	public boolean isIncludeInNormalTree() {
		return includeInNormalTree;
	}
	
	
	public boolean isIncludeInClusterWorkloadTree() {
		return includeInClusterWorkloadTree;
	}
	
	
	public boolean isIncludeInLastCheckTree() {
		return includeInLastCheckTree;
	}
	
	
	
	public int getMetricVisibilityClassification() {
		return this.metricVisibilityClassification;
	}
	
	/**
	 * This is the only setter, so the visibility classification is the one value that can change
	 * after construction.
	 */
	public void setMetricVisibilityClassification(int metricVisibilityClassification) {
		this.metricVisibilityClassification = metricVisibilityClassification;
	}
	
	
	
	public String getPropertyTypeMetricPath() {
		return this.propertyTypeMetricPath;
	}
}
