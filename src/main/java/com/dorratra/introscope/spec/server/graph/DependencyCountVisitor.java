/*
 * Tallies per vertex label, during a directed graph traversal, the edges leaving and entering it
 * directly and the vertices reaching it or reached from it through longer paths. acceptVertex
 * seeds zero entries, and acceptEdge updates the direct tallies and a per-target set of known
 * source vertices. The first call to any getter closes these sets transitively and turns each
 * tally into a ranked, truncated array, emptying the working maps, so getters belong after the
 * traversal ends and later visits no longer change results.
 */
package com.dorratra.introscope.spec.server.graph;

import com.dorratra.introscope.common15.properties.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DependencyCountVisitor<V extends IVertex, E extends IEdge> extends ADirectedGraphVisitor<V, E> {
    public static final int DEFAULT_MAX_NUMBER_DEPENDENCY_COUNTS = 10;
    
    private final HashMap<String, Integer> fOutgoingCount = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fIncomingCount = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fOutgoingImmediate = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fIncomingImmediate = new HashMap<String, Integer>();
    /**
     * Maps a target label to the vertices known to lead into it, directly or through others; sets
     * only grow, which lets the closure below terminate.
     */
    private final HashMap<String, HashSet<V>> fKnownDependencies = new HashMap<String, HashSet<V>>();
    private boolean fConverged = false;
    
    private DependencyCount[] fOutgoingCountArray = null;
    private DependencyCount[] fIncomingCountArray = null;
    private DependencyCount[] fOutgoingImmediateArray = null;
    private DependencyCount[] fIncomingImmediateArray = null;

    private int fHoldNumber = DEFAULT_MAX_NUMBER_DEPENDENCY_COUNTS;

    public DependencyCountVisitor() {
    }

    public DependencyCountVisitor(int maxNumberDependencyCounts) {
        // A limit below one is rejected here rather than yielding an empty or failing truncation
        // in populateArray.
        if(maxNumberDependencyCounts <= 0)
            throw new IllegalArgumentException(Messages.getString("DependencyCountVisitor.DependencyCountError"));
        fHoldNumber = maxNumberDependencyCounts;
    }
    
    @Override
    public void acceptEdge(V fromVertex, E visitEdge, TraversalEdgeType et, V toVertex) {
        String fromLabel = fromVertex.getLabel();
        String toLabel = toVertex.getLabel();
        incrementCount(fOutgoingCount, fromLabel);
        incrementCount(fOutgoingImmediate, fromLabel);
        incrementCount(fIncomingCount, toLabel);
        incrementCount(fIncomingImmediate, toLabel);

        //vertices already known to lead into the target vertex
        HashSet<V> known = fKnownDependencies.get(toLabel);
        // When fromVertex is newly recorded, whatever already reaches it now also reaches
        // toVertex, and each vertex actually added raises its own outgoing total and toVertex's
        // incoming total. Example: after A->B (known[B]={A}), the edge B->C adds B and then A to
        // known[C], so out[A] and in[C] both become 2.
        if (known != null) {
            //source vertex not yet known
            if (!known.contains(fromVertex)) {
                known.add(fromVertex);
                //take over what is known about the source vertex
                HashSet<V> indirect = fKnownDependencies.get(fromLabel);
                if (indirect != null) {
                    for (V candidate : indirect) {
                        if (known.add(candidate)) {
                            incrementCount(fOutgoingCount, candidate.getLabel());
                            incrementCount(fIncomingCount, toLabel);
                        }
                    }
                }
            } 
        } else {
            // First edge into this target: the set starts with the source plus everything already
            // known to reach the source.
            known = new HashSet<V>();
            known.add(fromVertex);
            //take over what is known about the source vertex
            HashSet<V> indirect = fKnownDependencies.get(fromLabel);
            if (indirect != null) {
                for (V candidate : indirect) {
                    if (known.add(candidate)) {
                        incrementCount(fOutgoingCount, candidate.getLabel());
                        incrementCount(fIncomingCount, toLabel);
                    }
                }
            }
            fKnownDependencies.put(toLabel, known);
        }
    }

    @Override
    public void acceptVertex(V visitVertex) {
        // Zero entries let vertices without edges still appear in the rankings, without
        // overwriting counts from earlier edges.
        String vertexLabel = visitVertex.getLabel();
        if (!fOutgoingCount.containsKey(vertexLabel))
            fOutgoingCount.put(vertexLabel, 0);
        if (!fIncomingCount.containsKey(vertexLabel))
            fIncomingCount.put(vertexLabel, 0);
        if (!fOutgoingImmediate.containsKey(vertexLabel))
            fOutgoingImmediate.put(vertexLabel, 0);
        if (!fIncomingImmediate.containsKey(vertexLabel))
            fIncomingImmediate.put(vertexLabel, 0);
    }
    
    /**
     * An edge seen before its source's own sources left its set incomplete, e.g. B->C before A->B
     * leaves known[C]={B}; each pass merges members' sets, adding A here with the same count bumps
     * acceptEdge makes, until a pass adds nothing.
     */
    private void convergeKnownDependencies() {
        boolean converging = true;
        while(converging) {
            converging = false;
            for(Map.Entry<String, HashSet<V>> en : fKnownDependencies.entrySet()) {
                HashSet<V> known = en.getValue();
                // Additions wait in newKnown because known is being iterated and must not change
                // until the scan ends.
                HashSet<V> newKnown = new HashSet<V>();
                for(V dependent : known) {
                    if (!dependent.getLabel().equals(en.getKey())) {
                        HashSet<V> indirect = fKnownDependencies.get(dependent.getLabel());
                        if (indirect != null) {
                            for (V candidate : indirect) {
                                if (!known.contains(candidate) && !newKnown.contains(candidate)){
                                    newKnown.add(candidate);
                                    incrementCount(fOutgoingCount, candidate.getLabel());
                                    incrementCount(fIncomingCount, en.getKey());
                                }
                            }
                        }
                    }
                }
                //we have more to converge
                if (!newKnown.isEmpty()){
                    known.addAll(newKnown);
                    converging = true;
                }
            }
        }
        fConverged = true;
    }
    
    /**
     * Each getter returns the same array on every call, built on the first call to any of them.
     */
    public DependencyCount[] getIncomingCount() {
        postProcess();
        return fIncomingCountArray;
    }

    public DependencyCount[] getIncomingImmediate() {
        postProcess();
        return fIncomingImmediateArray;
    }

    public DependencyCount[] getOutgoingCount() {
        postProcess();
        return fOutgoingCountArray;
    }

    public DependencyCount[] getOutgoingImmediate() {
        postProcess();
        return fOutgoingImmediateArray;
    }

    private void incrementCount(HashMap<String, Integer> table, String label) {
        Integer count = table.get(label);
        if (count == null) {
            table.put(label, 1);
        } else {
            table.put(label, count + 1);
        }
    }
    
    /**
     * Copies the tally into DependencyCount objects, empties the map, sorts in reverse natural
     * order so the highest count comes first and ties run in descending label order, and keeps at
     * most fHoldNumber; 25 labels with the default limit return the top 10.
     */
    private DependencyCount[] populateArray(HashMap<String, Integer> c) {
        ArrayList<DependencyCount> arr = new ArrayList<DependencyCount>(c.size());
        for(Map.Entry<String, Integer> en : c.entrySet()){
            arr.add(new DependencyCount(en.getKey(), en.getValue()));
        }
        
        //release memory, the table is not needed after this point
        c.clear();
        Collections.sort(arr, Collections.reverseOrder());
        int lim = fHoldNumber < arr.size()?fHoldNumber:arr.size();
        List<DependencyCount>lis = arr.subList(0, lim);
        return lis.toArray(new DependencyCount[lis.size()]);
    }

    /**
     * Closure must run before the arrays are built because it still raises outgoing and incoming
     * totals; fConverged, set by it, keeps this from running twice.
     */
    private void postProcess() {
        if(!fConverged) {
            convergeKnownDependencies();
            fOutgoingCountArray = populateArray(fOutgoingCount);
            fIncomingCountArray = populateArray(fIncomingCount);
            fOutgoingImmediateArray = populateArray(fOutgoingImmediate);
            fIncomingImmediateArray = populateArray(fIncomingImmediate);
            fKnownDependencies.clear();
        }
    }
}
