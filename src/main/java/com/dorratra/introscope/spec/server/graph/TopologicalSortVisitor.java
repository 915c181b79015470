package com.dorratra.introscope.spec.server.graph;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps a list in visit order and moves targets of FORWARD and CROSS edges after their source;
 * topologicalSort returns that list reversed.
 */
public class TopologicalSortVisitor<V extends IVertex, E extends IEdge> extends ADirectedGraphVisitor<V, E> 
{

	private List<V> fVertices = new LinkedList<V>();
	private int fCurrentIndex = -1;
	
	@Override
	public void acceptVertex(V visitVertex)
	{
		fVertices.add(visitVertex);
		fCurrentIndex = fVertices.size() - 1;
	}
	
	@Override
	public void acceptEdge(V fromVertex, E visitEdge, TraversalEdgeType et, V toVertex)
	{
		if(et == TraversalEdgeType.FORWARD || et == TraversalEdgeType.CROSS)
		{
			// lastIndexOf uses equals, so vertices need a consistent equals to be found.
			int toIndex = fVertices.lastIndexOf(toVertex);
			if(fCurrentIndex > toIndex)
			{
				// Moves the target to just after the current vertex; the current vertex moves one
				// place earlier, so fCurrentIndex is decremented to follow it.
				fVertices.add(fCurrentIndex, fVertices.remove(toIndex));
				fCurrentIndex--;
			}
		}
	}
	
	public List<V> topologicalSort()
	{
		List<V> sorted = new LinkedList<V>(fVertices);
		Collections.reverse(sorted);
		return sorted;
	}
}
