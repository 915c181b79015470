package com.dorratra.introscope.spec.server.graph;

import java.io.Serializable;

public interface IEdge extends Serializable
{
	/**
	 * The label should uniquely identify an Edge out of all Edges between two Vertices. 
	 * @return Unique label of this edge.
	 */
	public String getLabel();
	
	/**
	 * Weight is stored only; the graph's own code never reads it.
	 */
	public int getWeight();
}
