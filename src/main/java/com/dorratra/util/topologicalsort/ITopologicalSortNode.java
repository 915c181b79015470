package com.dorratra.util.topologicalsort;

/**
 * A node of the graph that TopologicalSorter orders. Dependencies name other nodes by their id.
 */
public interface ITopologicalSortNode
{
   /**
    * @return the id that other nodes use to name this node as a dependency.
    */
   public String ITopologicalSortNode_getId();

   /**
    * @return the ids of the nodes that must come before this one; may be null.
    */
   public String[] ITopologicalSort_getDependencies();

   /**
    * The position last set by ITopologicalSort_setRank; what it holds before any sort is up to the
    * node.
    */
   public int ITopologicalSort_getRank();

   /**
    * Called by the sort with the node's position in the sorted order.
    */
   public void ITopologicalSort_setRank(int rank);
}
