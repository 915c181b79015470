package com.dorratra.util.topologicalsort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for performing a topological sort on a graph of nodes
 * represented by instances of the ITopologicalSortNode interface.
 * 
 * Each node can have zero or more outgoing edges as defined by
 * the ITopologicalSort_getDependencies() interface method - the
 * topoligical sort will sort the graph so that no node appears
 * after any of the nodes it denotes as dependencies.
 * 
 * Cannot enforce ITopologicalSort_setRank for all interface implementors because
 * may be final class Tokens ... need to wrap this in a Node class and manage
 * setRank operations separately.
 * Cycles indicate that sort cannot take place and causes an exception to be
 * thrown (CycleExistsException) 
 */
public class TopologicalSorter
{
   /**
    * Storage class ecapsulating an ITopologicalSortNode interface into a 
    * stateful node for a topolical sort
    */
   class Node
   {
      /**
       * Colour 0 is unvisited, 1 (gray) is on the current traversal path, and 2 (black) is
       * finished and already emitted.
       */
      private int			fColor;							// used for visit sequence in graph traversal
      private List		fIncomingNodes;				// list of refs to nodes in the graph
      /**
       * Counts how many times the same id appeared in the input, so the write-back can restore
       * every duplicate.
       */
      private int			fOccurenceCount = 0;			// Allow for duplicate stored objects
      private ITopologicalSortNode fExternalNode;	// external node which has dependencies

      Node(ITopologicalSortNode n)
      {
         this.fExternalNode = n;
         this.fColor = 0;
         this.fIncomingNodes = new ArrayList(1);
         this.fOccurenceCount = 1;
      }

      void incrOccurenceCount()
      {
         ++this.fOccurenceCount;
      }

      int getOccurenceCount()
      {
         return this.fOccurenceCount;
      }

      int getColor()
      {
         return this.fColor;
      }
      
      void setColor( int c)
      {
         this.fColor = c;
      }

      void addIncomingNode(Node incomingNode)
      {
         this.fIncomingNodes.add(incomingNode);
      }

      List getIncomingNodes()
      {
         return this.fIncomingNodes;
      }

      ITopologicalSortNode getExternalNode()
      {
         return this.fExternalNode;
      }
   }

   /**
    * Keys are the values returned by ITopologicalSortNode_getId; inputs with an equal id collapse
    * into one Node.
    */
   Map				fNodes;						// Map of ITopologicalSortNode id to Node instance

   /**
    * Initialize the internal graph representation from a collection of 
    * objects implementing ITopologicalSortNode
    * 
    * @param nodes
    */
   private TopologicalSorter(Collection nodes)
   {
      this.fNodes = new HashMap();
      
      // A null collection yields an empty graph. The public sort methods reject null before
      // reaching here.
      if(nodes == null)
         return;
      
          // 
          // For future enhancement -- it would be good to ensure acyclic graph
          // here rather than later for efficiency, and so that bad data is known 
          // earlier than later
          // 

      Iterator iter = nodes.iterator();
      while(iter.hasNext())
      {
         ITopologicalSortNode n = (ITopologicalSortNode)iter.next();
         // Nodes are looked up by id, so for an input of A, B, A the map holds two Nodes and A's
         // occurrence count is 2.
         Node nodeRef = (Node)this.fNodes.get(n.ITopologicalSortNode_getId());
         if(nodeRef == null)
         {// Add new Node to implementation collection
            this.fNodes.put(n.ITopologicalSortNode_getId(), new Node(n));
         }
         else
         {// Node already exists -- increment counter (no double storage of same node, but want to preserve occurence counts)
            nodeRef.incrOccurenceCount();
         }
      }

          // 
          // Build set of "incoming" arcs to each node
          // 
      iter = this.fNodes.values().iterator();
      while(iter.hasNext())
      {
         Node currNode = (Node)iter.next();

               // !!! To-do -- check for cyclicality here to fail-fast
               // as a potential optimization that otherwise has no
               // benefit

         String[] incomingEdges = currNode.getExternalNode().ITopologicalSort_getDependencies();
         if(incomingEdges == null)
            continue;
         for(int i = 0; i < incomingEdges.length; i++)
         {
            Node incomingNode = (Node)this.fNodes.get(incomingEdges[i]);
            // A dependency id with no matching input node is skipped, so dependencies outside the
            // sorted set are ignored.
            if(incomingNode != null)
               currNode.addIncomingNode(incomingNode);
         }
      }
   }

   /**
    * Depth-first visit that emits every dependency before the node itself. The recursion depth
    * grows with the longest dependency chain.
    */
   private void traverseNode(Node n, List outputList)
      throws CycleExistsException
   {
      // Reaching a gray node means it is still on the current path, so one of its dependencies
      // leads back to it.
      if(n.getColor() == 1)
      {
         // (gray) we have a cycle
         throw new CycleExistsException(new StringBuffer("Cycle exists involving node ").append(n.getExternalNode().ITopologicalSortNode_getId()).toString());
      }
 
      // A black node is already in the output; returning here keeps each Node from being emitted
      // twice.
      if(n.getColor() == 2)
      {
         // (black) We are finished
         return;
      }

      n.setColor(1);

      // traverse incoming edges
      List incomingNodes = n.getIncomingNodes();
      for(int i = 0; i < incomingNodes.size(); i++)
      {
         Node v = (Node)incomingNodes.get(i);
         this.traverseNode(v, outputList);
      }

      // The rank is the node's position among distinct nodes, not among the written-back entries.
      // With A counted twice before B, B still gets rank 1.
      int rank = outputList.size();
      n.getExternalNode().ITopologicalSort_setRank(rank);
      outputList.add(n);

      // Marked black only after its dependencies and itself are emitted, so any re-entry during
      // that work counts as a cycle.
      n.setColor(2);
   }

   private void doSort(List outputList)
      throws CycleExistsException
   {
      // Every node is used as a start point, because the graph may have several unconnected parts.
      // The HashMap order decides which valid order is produced.
      Iterator iter = this.fNodes.values().iterator();
      while(iter.hasNext())
      {
         Node n = (Node)iter.next();
         this.traverseNode(n, outputList);
      }
   }

   /**
    * Topologically sort a list of elements implementing ITopologicalSortNode
    * 
    * @param inputList elements to be sorted. This list is modified and topologically sorted on success.
    * @throws IllegalArgumentException invoked when null pointer passed to list
    * @throws CycleExistsException graph not acyclic
    */
   public static void sort(List inputList)
      throws CycleExistsException
   {
      if(inputList == null)
      {
         throw new IllegalArgumentException("inputList cannot be null");
      }

      TopologicalSorter t = new TopologicalSorter(inputList);
      List output = new ArrayList();
      // On a CycleExistsException the input list is left unchanged, because the write-back below
      // never runs. Ranks set before the throw do remain on the nodes.
      t.doSort(output);

      int count = 0;
      // The total of the occurrence counts equals the input size, so the write-back exactly
      // overwrites every slot. The list must support set.
      for(int i = 0; i < output.size(); i++)
      {
         Node n = (Node)output.get(i);
         for(int j = 0; j < n.getOccurenceCount(); j++)
            inputList.set(count++, n.getExternalNode());
      }
   }

   /**
    * Topologically sort an array of elements implementing ITopologicalSortNode
    * 
    * @param inputList elements to be sorted. This list is modified and topologically sorted on success.
    * @throws IllegalArgumentException invoked when null pointer passed to list
    * @throws CycleExistsException graph not acyclic
    */
   public static void sort(ITopologicalSortNode[] inputList)
      throws CycleExistsException
   {
      if(inputList == null)
      {
         throw new IllegalArgumentException("inputList cannot be null");
      }

      // Arrays.asList is only read by the constructor; the array is filled in below.
      TopologicalSorter t = new TopologicalSorter(Arrays.asList(inputList));
      List output = new ArrayList();
      t.doSort(output);

      int count = 0;
      for(int i = 0; i < output.size(); i++)
      {
         Node n = (Node)output.get(i);
         for(int j = 0; j < n.getOccurenceCount(); j++)
            inputList[count++] = n.getExternalNode();
      }
   }
}
