package com.dorratra.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Iteration follows insertion order. Re-adding an existing element keeps its first position. Null
 * elements are rejected.
 */
public final class LinkedHashSet 
	implements Set, Collection, Cloneable 
{

	/**
	 * LinkedHashSet implementation notes.
	 * 
	 * Constraints:  
	 *   1.) Data values are unique.
	 * 
	 * Invariants: 
	 *   1.) fHash is map of element data values to the preceding node.
	 *   2.) fHead is a dummy node.
	 *   3.) fTail is the last node in the list (fHead if the list is empty)
	 *   
	 * Additional comments:
	 *   Essentially, this is a singly linked list with immediate access
	 *   to any data value using a HashMap.  This works because:
	 *   
	 *        For any data element "n" contained in the list, let 
	 *        "nPrev" = fHash.get(n). 
	 *     
	 *   Lastly, note that fHead is never null.
	 */
	
	
	//// Fields
	
	private final Node fHead = new Node (null);
	private Node fTail = fHead;
	private final HashMap fHash = new HashMap();
	
	
	//// Constructors
	
	public LinkedHashSet ()
	{
	}
	
	public LinkedHashSet (Collection c)
	{
		Iterator iter = c.iterator();
		while(iter.hasNext())
			add(iter.next());
	}
	
	
	//// Basic Operations
	
	public int size ()
	{
		return fHash.size();
	}

	public boolean isEmpty ()
	{
		return fHash.size() == 0;
	}

	public boolean contains (Object o)
	{
		// Map values are always nodes, never null, so a null lookup result means absent.
		return fHash.get(o) != null;
	}
	
	public Iterator iterator ()
	{
		// When the set is empty, fHead.fNext is null and hasNext() is false at once.
		return new NodeDataIterator(fHead.fNext);
	}
	
	public Object[] toArray ()
	{
		Object[] array = new Object[fHash.size()];
		copyIntoArray(array);
		return array;
	}

	public Object[] toArray (Object[] a)
	{
		Object[] array = a;	
		// Only allocates when the given array is too small, and keeps its component type.
		if (a.length < fHash.size())
			array = (Object[])Array.newInstance(a.getClass().getComponentType(), fHash.size());			
		copyIntoArray(array);	
		return array;
	}
	
	private void copyIntoArray (Object[] tgt)
	{
		int i = 0;
		Iterator iter = iterator();
		while (iter.hasNext())
			tgt[i++] = iter.next();
	}

	public boolean add (Object o)
	{
		// check parameters...
		if (o == null)
			throw new NullPointerException();
		if (contains(o))
			return false;

		// create the new node		
		fTail.fNext = new Node(o, null);
		// The new element maps to the old tail, its predecessor, so this must happen before fTail
		// advances.
		fHash.put(o, fTail);
		fTail = fTail.fNext;
		return true;
	}

	public boolean remove (Object o)
	{
		// if item is not in list, just return false		
		Node tmpNode = (Node)fHash.get(o);
		if (tmpNode == null)
			return false;
		
		// remove the node
		tmpNode.fNext = tmpNode.fNext.fNext;
		// The successor's predecessor entry must move to tmpNode, or a later remove of it would
		// unlink the wrong node.
		if (tmpNode.fNext != null)
			fHash.put(tmpNode.fNext.fData, tmpNode);
		else
			fTail = tmpNode;
		fHash.remove(o);
		return true;
	}

	
	//// Bulk Operations
	
	public boolean containsAll (Collection c)
	{
		Iterator iter = c.iterator();
		while (iter.hasNext())
			if (!contains(iter.next()))
				return false;
		return true;
	}

	public boolean addAll (Collection c)
	{
		boolean retVal = false;
		Iterator iter = c.iterator();
		while (iter.hasNext())
			retVal |= add(iter.next());
		return retVal;
	}

	public boolean retainAll (Collection c)
	{
		boolean retVal = false;
		
		// Removing the element just returned by the iterator is safe,
		// because the iterator already points at the following node.
		Iterator iter = iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			
			if (!c.contains(o)) {
				// o is not wanted, so we must remove it.  still, we should try
				// to remove all unwanted elements, so don't return 
				// immediately.
				remove(o);
				retVal = true;
			}
		}
		return retVal;
	}

	public boolean removeAll (Collection c)
	{
		boolean retVal = false;
		Iterator iter = c.iterator();
		while (iter.hasNext())
			retVal |= remove(iter.next());
		return retVal;
	}
	
	public void clear ()
	{
		fHash.clear();
		// Dropping the first link detaches the whole chain.
		fHead.fNext = null;
		fTail = fHead;
	}
	
	public Object clone ()
	{
		// The copy keeps the same order and holds the same element objects.
		return (new LinkedHashSet(this));
	}
	
	//// Node class
	
	private static class Node
	{
		Object fData;
		Node fNext;
		
		
		public Node (Object data) { this(data, null); }
		
		public Node (Object data, Node next)
		{ 
			this.fData = data;
			this.fNext = next;
		}
		
		public Node getNext ()
		{ return this.fNext; }
		
		
		public void setNext (Node next)
		{ this.fNext = next; }
		
		public Object getObject ()
		{ return  fData; }
		
		
		public int hashCode ()
		{ return fData.hashCode(); }
		
		public boolean equals (Object o)
		{ 
			if ((o != null) && (o instanceof Node))
			{
				Node otherNode = ((Node)o);
				return fData.equals(otherNode.fData);
			}	
			return false;
		}
			
	}
	
	
	//// List iterator.
	
	private class NodeDataIterator
		implements Iterator
	{
		// ivars
		private Node fCurrent;
		private Node fLast;

		
		// Constructors
		
		public NodeDataIterator (Node head)
		{
			fCurrent = head;
		}
	
		
		// Iterator interface
		
		public boolean hasNext ()
		{  
			return fCurrent != null; 
		}
		
		
		public Object next (){
			if (! hasNext())
				throw new NoSuchElementException ("No more elements.");
			Node retNode = fCurrent;
			fLast = retNode;
			fCurrent = fCurrent.fNext;
			return retNode.fData;
		} 

		// removes the element most recently returned by next
		public void remove (){
			Object toRemove = fLast.fData;
			// The iterator has already moved past the removed node, so iteration can continue.
			LinkedHashSet.this.remove(toRemove);
		} 
		
	}
	
	public int hashCode ()
	{
		// A sum of element hashes does not depend on order, so sets that compare equal hash equal.
		int h = 0;
		Iterator iter = iterator();
		while (iter.hasNext())
			h += iter.next().hashCode();
		return h;
	}
	
	public boolean equals (Object other)
	{
		if(other == null)
		   return false;
		// Equality is order-sensitive and holds only against another LinkedHashSet.
		if(other.getClass().equals(this.getClass()))
		{
			Iterator i = iterator();
			Iterator j = ((Collection)other).iterator();
			while(i.hasNext() && j.hasNext())
			{
				Object oi = i.next();
				Object oj = j.next();
				if(!oi.equals(oj))
				   return false;
			}
			return !i.hasNext() && !j.hasNext();
		} else {
			return false;
		}
	}
}
