/*
 * Keeps a labeled directed graph in memory and walks it for visitors. Vertices sit in a map keyed
 * by their label, and each vertex node keeps its outgoing edges in its own map keyed by the target
 * label, so there is at most one edge per ordered pair and no self-loops. Mutators set a change
 * flag that lets isAcyclic reuse its last answer, and they stamp a nanoTime value that callers can
 * poll. The four search methods reset the per-vertex walk state, feed vertices and classified
 * edges to an ADirectedGraphVisitor, and return that same visitor. Every public method of
 * DirectedGraph and both serialization hooks synchronize on the graph.
 */
package com.dorratra.introscope.spec.server.graph;

import com.dorratra.introscope.common15.properties.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectedGraph<V extends IVertex, E extends IEdge> implements Serializable {

    /**
     * Walk colour of a vertex: UNVISITED before discovery, VISITING from discovery until all its
     * edges are reported (while on the DFS stack or in the BFS queue), then VISITED.
     */
    private enum VertexVisitType {
        UNVISITED, VISITING, VISITED
    };

    private static class VertexNode<N extends IVertex, C extends IEdge> implements Serializable {

        private static final long serialVersionUID = -4571684152086690329L;

        private transient N v = null;

        /**
         * Outgoing edges keyed by target label; a second edge to the same target replaces the edge
         * object instead of adding one.
         */
        private transient HashMap<String, EdgeNode<N, C>> edges = new HashMap<String, EdgeNode<N, C>>();

        /**
         * Discovery order in the current walk, starting at 1; it is never reset, so it only means
         * something for vertices already reached in this walk.
         */
        private transient int walkId = 0;

        private transient VertexVisitType walk = VertexVisitType.UNVISITED;

        private VertexNode(N v) {
            this.v = v;
        }

        /**
         * Returns true only when no edge to that target existed; otherwise it swaps the edge
         * object in place and returns false, which the graph's addEdge uses to decide whether
         * anything changed.
         */
        private boolean addEdge(C e, N to) {
            EdgeNode<N, C> en = edges.get(to.getLabel());
            boolean added = false;
            if (en == null) {
                en = new EdgeNode<N, C>(e, to);
                added = true;
            } else {
                en.e = e;
            }
            edges.put(to.getLabel(), en);
            return added;
        }

        /**
         * Returns the removed edge object, or null when there was no edge to that target.
         */
        private C removeEdge(N to) {
            EdgeNode<N, C> en = edges.remove(to.getLabel());
            if (en == null) {
                return null;
            } else {
                return en.e;
            }
        }

        private boolean hasEdge(N to) {
            return (edges.containsKey(to.getLabel()));
        }

        private void clear() {
            edges.clear();
        }
    }

    /**
     * Outgoing-edge record handed to callers as IArc; addVertex repoints its target when a vertex
     * with the same label is replaced.
     */
    private static class EdgeNode<N extends IVertex, C extends IEdge> implements IArc<N, C>, Serializable {

        private static final long serialVersionUID = 3105718241631303059L;

        private transient C e = null;

        private transient N to = null;

        private EdgeNode(C e, N to) {
            this.e = e;
            this.to = to;
        }

        public C getEdge() {
            return e;
        }

        public N getVertex() {
            return to;
        }
    }

    private static final long serialVersionUID = 2007845605784530839L;

    /**
     * All state is transient and written by hand in writeObject; field initializers do not run on
     * deserialization, so readObject recreates this map.
     */
    private transient HashMap<String, VertexNode<V, E>> fVertices = new HashMap<String, VertexNode<V, E>>();

    /**
     * True when the graph may have changed since isAcyclic last checked; set by mutators,
     * markAsChanged and readObject.
     */
    private transient boolean fChanged = false;

    /**
     * Last acyclic result, valid only while fChanged is false.
     */
    private transient boolean fAcyclic = true;

    /**
     * Hands out walkId values; each search resets it to 0.
     */
    private transient int fVertexId = 0;

    private transient long fTimestamp = 0;

    /**
     * Reports false once any edge is classified BACK. Only the depth-first walk emits BACK; the
     * breadth-first walk reports such edges as CROSS, so after breadthFirstSearch this stays true.
     */
    public static class AcyclicVisitor<N extends IVertex, C extends IEdge> extends ADirectedGraphVisitor<N, C> {

        private boolean acyclic = true;

        public void acceptEdge(N fromVertex, C visitEdge, TraversalEdgeType et, N toVertex) {
            acyclic &= (et != TraversalEdgeType.BACK);
        }

        public boolean isAcyclic() {
            return acyclic;
        }

    }

    /**
     * A null vertex throws. A new label adds a node, marks the change and returns true. An
     * existing label keeps the node and its edges, swaps in the new vertex object and repoints
     * every incoming edge to it; that path returns false and leaves fChanged and the timestamp
     * alone.
     */
    public synchronized boolean addVertex(V v) {
        if (v == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.NullVertexErrorMsg"));
        }
        VertexNode<V, E> vn = fVertices.get(v.getLabel());
        if (vn == null) {
            vn = new VertexNode<V, E>(v);
            fVertices.put(v.getLabel(), vn);
            fChanged = true;
            fTimestamp = System.nanoTime();
            return true;
        }
        vn.v = v;
        // Edges store the target object, not just its label, so every vertex must be scanned to
        // keep them in step.
        for (VertexNode<V, E> incoming : fVertices.values()) {
            EdgeNode<V, E> en = incoming.edges.get(v.getLabel());
            if (en != null) {
                en.to = v;
            }
        }
        return false;
    }

    /**
     * Also drops every incoming edge so no edge is left pointing at the removed vertex; an unknown
     * label returns null and changes nothing.
     */
    public synchronized V removeVertex(String label) {
        VertexNode<V, E> vn = fVertices.remove(label);
        if (vn != null) {
            for (VertexNode<V, E> incoming : fVertices.values()) {
                if (incoming.hasEdge(vn.v)) {
                    incoming.removeEdge(vn.v);
                }
            }
            vn.clear();
            fChanged = true;
            fTimestamp = System.nanoTime();

            return vn.v;
        }
        return null;
    }

    public synchronized V getVertex(String label) {
        VertexNode<V, E> vn = fVertices.get(label);
        if (vn == null) {
            return null;
        } else {
            return vn.v;
        }
    }

    /**
     * Marks a change and stamps the time even when the graph was already empty.
     */
    public synchronized void clear() {
        fVertices.clear();
        fChanged = true;
        fTimestamp = System.nanoTime();
    }

    /**
     * Checks run in order: null edge, unknown source, unknown target, self-loop; each throws
     * IllegalArgumentException.
     */
    public synchronized boolean addEdge(String fromLabel, String toLabel, E e) {
        VertexNode<V, E> from = fVertices.get(fromLabel);
        VertexNode<V, E> to = fVertices.get(toLabel);
        if (e == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.NullEdgeErrorMsg"));
        }
        if (from == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", fromLabel));
        }
        if (to == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", toLabel));
        }
        // Nodes compare by identity, and equal labels fetch the same node, so this rejects an edge
        // from a vertex to itself.
        if (from.equals(to)) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.EdgeVertexConnectionErrorMsg"));
        }
        boolean added = from.addEdge(e, to.v);
        // Replacing the edge on an existing pair returns false and neither sets fChanged nor bumps
        // the timestamp.
        fChanged |= added;
        if (added) {
            fTimestamp = System.nanoTime();
        }
        return added;
    }

    /**
     * Fresh list of outgoing targets in the edge map's iteration order; an unknown label throws.
     */
    public synchronized List<V> getAdjacentVertices(String label) {
        VertexNode<V, E> vn = fVertices.get(label);
        if (vn == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", label));
        }
        Collection<EdgeNode<V, E>> edges = vn.edges.values();
        ArrayList<V> res = new ArrayList<V>(edges.size());
        for (EdgeNode<V, E> en : edges) {
            res.add(en.to);
        }
        return res;
    }

    /**
     * Read-only snapshot: later edge additions or removals do not change the list, but the arcs in
     * it are the graph's live edge records.
     */
    public synchronized List<IArc<V, E>> getEdgeVertices(String label) {
        VertexNode<V, E> vn = fVertices.get(label);
        if (vn == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", label));
        }
        List<IArc<V, E>> edges = new ArrayList<IArc<V, E>>(vn.edges.values());
        return Collections.unmodifiableList(edges);
    }

    public synchronized List<E> getEdges(String label) {
        VertexNode<V, E> vn = fVertices.get(label);
        if (vn == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", label));
        }
        Collection<EdgeNode<V, E>> edges = vn.edges.values();
        ArrayList<E> res = new ArrayList<E>(edges.size());
        for (EdgeNode<V, E> en : edges) {
            res.add(en.e);
        }
        return res;
    }

    /**
     * An unknown label on either end throws; a pair with no edge returns null and leaves the graph
     * unchanged.
     */
    public synchronized E removeEdge(String fromLabel, String toLabel) {
        VertexNode<V, E> from = fVertices.get(fromLabel);
        VertexNode<V, E> to = fVertices.get(toLabel);
        if (from == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", fromLabel));
        }
        if (to == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", toLabel));
        }
        E e = from.removeEdge(to.v);
        fChanged |= (e != null);
        if (e != null) {
            fTimestamp = System.nanoTime();
        }
        return e;
    }

    /**
     * Unknown labels throw rather than yielding false.
     */
    public synchronized boolean hasEdge(String fromLabel, String toLabel) {
        VertexNode<V, E> from = fVertices.get(fromLabel);
        VertexNode<V, E> to = fVertices.get(toLabel);
        if (from == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", fromLabel));
        }
        if (to == null) {
            throw new IllegalArgumentException(Messages.getString("DirectedGraph.VertexNotFoundErrorMsg", toLabel));
        }
        return from.hasEdge(to.v);
    }

    public synchronized int numberVertices() {
        return fVertices.size();
    }

    /**
     * Sums the outgoing maps, O(V); each ordered pair counts once.
     */
    public synchronized int numberEdges() {
        int ec = 0;
        for (VertexNode<V, E> vn : fVertices.values()) {
            ec += vn.edges.size();
        }
        return ec;
    }

    /**
     * matches() needs the whole label to match: "a.*" finds "abc", but "b" does not. A malformed
     * expression makes Pattern.compile throw PatternSyntaxException.
     */
    public synchronized List<V> findVertices(String regEx) {
        Pattern p = Pattern.compile(regEx);
        ArrayList<V> res = new ArrayList<V>();
        for (String label : fVertices.keySet()) {
            Matcher m = p.matcher(label);
            if (m.matches()) {
                res.add(fVertices.get(label).v);
            }
        }
        return res;
    }

    /**
     * Plain startsWith, so an empty prefix returns every vertex.
     */
    public synchronized List<V> findVerticesWithPrefix(String prefix) {
        ArrayList<V> res = new ArrayList<V>();
        for (String label : fVertices.keySet()) {
            if (label.startsWith(prefix)) {
                res.add(fVertices.get(label).v);
            }
        }
        return res;
    }

    public synchronized List<V> findVerticesWithSuffix(String suffix) {
        ArrayList<V> res = new ArrayList<V>();
        for (String label : fVertices.keySet()) {
            if (label.endsWith(suffix)) {
                res.add(fVertices.get(label).v);
            }
        }
        return res;
    }

    /**
     * Reuses the cached answer until something sets fChanged, otherwise runs a full depth-first
     * walk and caches its result.
     */
    public synchronized boolean isAcyclic() {
        if (!fChanged) {
            return fAcyclic;
        }
        AcyclicVisitor<V, E> av = new AcyclicVisitor<V, E>();
        av = this.depthFirstSearch(av);
        fAcyclic = av.isAcyclic();
        fChanged = false;
        return fAcyclic;
    }

    /**
     * Resets every vertex, then starts a new walk from each vertex still unvisited, in the vertex
     * map's order, so every vertex and edge is reported exactly once.
     */
    public synchronized <T extends ADirectedGraphVisitor<V, E>> T depthFirstSearch(T visitor) {
        fVertexId = 0;
        for (VertexNode<V, E> vn : fVertices.values()) {
            vn.walk = VertexVisitType.UNVISITED;
        }
        for (VertexNode<V, E> vn : fVertices.values()) {
            if (vn.walk == VertexVisitType.UNVISITED) {
                dfsVisitVisitor(visitor, vn);
            }
        }
        return visitor;
    }

    /**
     * Same scheme breadth-first: each still-unvisited vertex seeds a new queue.
     */
    public synchronized <T extends ADirectedGraphVisitor<V, E>> T breadthFirstSearch(T visitor) {
        fVertexId = 0;
        for (VertexNode<V, E> vn : fVertices.values()) {
            vn.walk = VertexVisitType.UNVISITED;
        }
        for (VertexNode<V, E> vn : fVertices.values()) {
            if (vn.walk == VertexVisitType.UNVISITED) {
                bfsVisitVisitor(visitor, vn);
            }
        }
        return visitor;
    }

    /**
     * Visits only what is reachable from label; an unknown label visits nothing and returns the
     * visitor untouched.
     */
    public synchronized <T extends ADirectedGraphVisitor<V, E>> T depthFirstSearch(String label, T visitor) {
        for (VertexNode<V, E> vn : fVertices.values()) {
            vn.walk = VertexVisitType.UNVISITED;
        }
        fVertexId = 0;
        VertexNode<V, E> vn = fVertices.get(label);
        if (vn != null) {
            dfsVisitVisitor(visitor, vn);
        }
        return visitor;
    }

    public synchronized <T extends ADirectedGraphVisitor<V, E>> T breadthFirstSearch(String label, T visitor) {
        for (VertexNode<V, E> vn : fVertices.values()) {
            vn.walk = VertexVisitType.UNVISITED;
        }
        fVertexId = 0;
        VertexNode<V, E> vn = fVertices.get(label);
        if (vn != null) {
            bfsVisitVisitor(visitor, vn);
        }
        return visitor;
    }

    /**
     * A vertex is reported when dequeued, followed by its edges. An edge to an UNVISITED vertex is
     * TREE and queues it; any other edge, even one to an ancestor, is reported CROSS.
     */
    private <T extends ADirectedGraphVisitor<V, E>> T bfsVisitVisitor(T visitor, VertexNode<V, E> vn) {
        Queue<VertexNode<V, E>> q = new LinkedList<VertexNode<V, E>>();
        vn.walk = VertexVisitType.VISITING;
        vn.walkId = ++fVertexId;
        q.offer(vn);
        do {
            VertexNode<V, E> k = q.poll();
            visitor.acceptVertex(k.v);
            Iterator<EdgeNode<V, E>> adj = k.edges.values().iterator();
            while (adj.hasNext()) {
                EdgeNode<V, E> en = adj.next();
                // The node holding walk state is looked up by label, since the edge record only
                // holds the vertex object.
                VertexNode<V, E> next = fVertices.get(en.to.getLabel());
                if (next.walk == VertexVisitType.UNVISITED) {
                    visitor.acceptEdge(k.v, en.e, TraversalEdgeType.TREE, en.to);
                    next.walk = VertexVisitType.VISITING;
                    next.walkId = ++fVertexId;
                    q.offer(next);
                } else {
                    visitor.acceptEdge(k.v, en.e, TraversalEdgeType.CROSS, en.to);
                }
            }
            k.walk = VertexVisitType.VISITED;
        } while (!q.isEmpty());
        return visitor;
    }


    // Iterative depth-first walk: a vertex stack plus a parallel stack of its pending edge iterators.
    private <T extends ADirectedGraphVisitor<V, E>> T dfsVisitVisitor(T visitor, VertexNode<V, E> vn) {
        LinkedList<VertexNode<V, E>> stk = new LinkedList<VertexNode<V, E>>();
        LinkedList<Iterator<EdgeNode<V, E>>> itStk = new LinkedList<Iterator<EdgeNode<V, E>>>();

        // The root is reported on discovery, before any of its edges, as every later vertex is.
        vn.walk = VertexVisitType.VISITING;
        vn.walkId = ++fVertexId;
        visitor.acceptVertex(vn.v);
        stk.addFirst(vn);
        itStk.addFirst(vn.edges.values().iterator());

        do {
            VertexNode<V, E> k = stk.getFirst();
            Iterator<EdgeNode<V, E>> adj = itStk.getFirst();
            // Takes the top vertex's next pending edge; when none remain the vertex is finished
            // and popped together with its iterator.
            if (adj.hasNext()) {
                EdgeNode<V, E> en = adj.next();
                VertexNode<V, E> next = fVertices.get(en.to.getLabel());
                if (next.walk == VertexVisitType.UNVISITED) {
                    visitor.acceptEdge(k.v, en.e, TraversalEdgeType.TREE, en.to);
                    visitor.acceptVertex(next.v);
                    next.walk = VertexVisitType.VISITING;
                    next.walkId = ++fVertexId;
                    stk.addFirst(next);
                    itStk.addFirst(next.edges.values().iterator());
                } else if (next.walk == VertexVisitType.VISITING && next.walkId < k.walkId) {
                    visitor.acceptEdge(k.v, en.e, TraversalEdgeType.BACK, en.to);
                } else if (next.walkId > k.walkId) {
                    visitor.acceptEdge(k.v, en.e, TraversalEdgeType.FORWARD, en.to);
                } else {
                    visitor.acceptEdge(k.v, en.e, TraversalEdgeType.CROSS, en.to);
                }
            } else {
                k.walk = VertexVisitType.VISITED;
                stk.removeFirst();
                itStk.removeFirst();
            }
        } while (!stk.isEmpty());

        return visitor;
    }

    /**
     * Zero until the first change on a freshly built graph.
     */
    public synchronized long getTimestamp() {
        return fTimestamp;
    }

    /**
     * Layout: timestamp, vertex count, each vertex object, edge count, then one (from label, to
     * label, edge) triple per edge. All vertices are written before any edge so readObject can
     * resolve both labels of each triple.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(fTimestamp);
        out.writeInt(fVertices.size());
        int nrEdges = 0;
        for (Map.Entry<String, VertexNode<V, E>> e : fVertices.entrySet()) {
            out.writeObject(e.getValue().v);
            nrEdges += e.getValue().edges.size();
        }
        out.writeInt(nrEdges);
        for (Map.Entry<String, VertexNode<V, E>> e : fVertices.entrySet()) {
            HashMap<String, EdgeNode<V, E>> edges = e.getValue().edges;
            for (Map.Entry<String, EdgeNode<V, E>> edge : edges.entrySet()) {
                out.writeObject(e.getKey());
                out.writeObject(edge.getKey());
                out.writeObject(edge.getValue().e);
            }
        }
    }

    /**
     * Rebuilds nodes first, then reattaches edges so their targets are the vertex objects read
     * from this stream. fChanged is forced true because fAcyclic comes back as the default false,
     * so the first isAcyclic call recomputes. The stored timestamp is kept, not refreshed.
     */
    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        fTimestamp = in.readLong();
        int nrVertices = in.readInt();
        fVertices = new HashMap<String, VertexNode<V, E>>();
        for (int i = 0; i < nrVertices; i++) {
            @SuppressWarnings("unchecked")
            V vertex = (V) in.readObject();
            VertexNode<V, E> vn = new VertexNode<V, E>(vertex);
            fVertices.put(vertex.getLabel(), vn);
        }
        int nrEdges = in.readInt();
        for (int i = 0; i < nrEdges; i++) {
            String fromLabel = (String) in.readObject();
            String toLabel = (String) in.readObject();
            @SuppressWarnings("unchecked")
            E edge = (E) in.readObject();
            VertexNode<V, E> from = fVertices.get(fromLabel);
            VertexNode<V, E> to = fVertices.get(toLabel);
            from.addEdge(edge, to.v);
        }
        fChanged = true;
    }

    /**
     * Forces the next isAcyclic call to recompute and bumps the timestamp without touching the
     * structure.
     */
    public synchronized void markAsChanged() {
        fChanged = true;
        fTimestamp = System.nanoTime();
    }

    /**
     * Read-only view of one outgoing edge: the edge object and its target vertex.
     */
    public static interface IArc<V extends IVertex, E extends IEdge> {

        public E getEdge();

        public V getVertex();
    }

}
