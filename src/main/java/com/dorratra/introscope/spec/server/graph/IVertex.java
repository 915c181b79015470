package com.dorratra.introscope.spec.server.graph;

import java.io.Serializable;

/**
 * The interface instances of the DirectedGraph requires to implement.
 *
 */
public interface IVertex extends Serializable
{
	/**
	 * The label should uniquely identify a Vertex out of all Vertices. 
	 * @return Unique label of this vertex.
	 */
	public String getLabel();
}
