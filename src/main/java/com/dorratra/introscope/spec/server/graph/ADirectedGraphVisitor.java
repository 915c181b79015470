package com.dorratra.introscope.spec.server.graph;

/**
 * Empty implementation of a visitor with baby step convenience of single responsibility classes
 */
public abstract class ADirectedGraphVisitor<V extends IVertex, E extends IEdge> {
    /**
     * Both callbacks are no-ops so subclasses override only the one they need.
     */
    public void acceptVertex(V visitVertex) {}
    public void acceptEdge(V fromVertex, E visitEdge, TraversalEdgeType et, V toVertex) {}
}
