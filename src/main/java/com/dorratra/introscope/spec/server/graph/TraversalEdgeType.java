/*
 * Edge kinds a graph walk reports to visitors: back, forward, cross, tree.
 */
package com.dorratra.introscope.spec.server.graph;

public enum TraversalEdgeType 
{BACK, FORWARD, CROSS, TREE}
