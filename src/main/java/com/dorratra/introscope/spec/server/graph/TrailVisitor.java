package com.dorratra.introscope.spec.server.graph;

import java.util.ArrayList;

/**
 * Directed Graph Visitor that stores the visit Trail in a list of Strings.
 * @param <V> Vertex type 
 * @param <E> Edge type
 * 
 */
public class TrailVisitor<V extends IVertex,E extends IEdge>  extends ADirectedGraphVisitor<V,E>
 {
	/**
	 * Entries in visit order: either a vertex label, or edgeLabel-TYPE-targetLabel.
	 */
	private ArrayList<String> fTrail = new ArrayList<String>(); 
	
	@Override
	public void acceptEdge( V fromVertex, E visitEdge, TraversalEdgeType et, V toVertex )
	{
		fTrail.add( visitEdge.getLabel() + "-" + et + "-" + toVertex.getLabel() );
	}

	@Override
	public void acceptVertex( V visitVertex )
	{
		 fTrail.add( visitVertex.getLabel() );
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getTrail()
	{
		return fTrail;
	}
}
