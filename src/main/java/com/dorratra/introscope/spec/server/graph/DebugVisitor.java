/*
 * Wraps another visitor, printing each visited vertex and edge label to standard output before
 * passing the same call on unchanged, so a traversal can be traced without altering what the
 * wrapped visitor computes.
 */
package com.dorratra.introscope.spec.server.graph;

/**
 * Decorator acting a visitor that is useful for debugging the visitor pattern
 */
public class DebugVisitor<V extends IVertex, E extends IEdge> extends ADirectedGraphVisitor<V, E> {

    private ADirectedGraphVisitor<V, E> fDelegate = null;
    
    public DebugVisitor(ADirectedGraphVisitor<V, E> delegate) {
        fDelegate = delegate;
    }
    
    @Override
    public void acceptEdge(V fromVertex, E visitEdge, TraversalEdgeType et, V toVertex) {
        String s = visitEdge.getLabel();
        // Edges without a label get the shorter line; the delegate is called in both cases after
        // printing, so it must not be null.
        if (s == null) {
            System.out.println("Edge of type: " + et + " from Vertex: " + fromVertex.getLabel() + " -> to Vertex: " + toVertex.getLabel());
        } else {
            System.out.println("Edge(" + s + ") of type: " + et + " from Vertex: " + fromVertex.getLabel() + " -> to Vertex: " + toVertex.getLabel());
        }
        fDelegate.acceptEdge(fromVertex, visitEdge, et, toVertex);
    }
    
    @Override
    public void acceptVertex(V visitVertex) {
        System.out.println("Vertex: " + visitVertex.getLabel());
        fDelegate.acceptVertex(visitVertex);
    }

}
