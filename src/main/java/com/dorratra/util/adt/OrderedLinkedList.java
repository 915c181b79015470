package com.dorratra.util.adt;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An ordered linked list
 */
public class OrderedLinkedList implements Serializable {
	private static final long serialVersionUID = -2680265363656023911L;
	
	/**
	 * Linked list primitive.
	 */
    private final LinkedList fLinkedList = new LinkedList();

	/**
	 * Comparator used in ordering.
	 */
	private final Comparator fComparator;
    
    /**
     * LinkedList constructor
     */
    public OrderedLinkedList (Comparator comparator) { 
    	fComparator = comparator;
    } 

    /**
     * Adds an element in the linked list using the supplied 
     * comparator to determine order.
     * @return true if the item was added, false if it was already there
     */
    public boolean add(Object element){
    	// Cost is linear in the list size because each add scans every element.
    	ListIterator it = fLinkedList.listIterator();
    	int x = 0;
    	int comp = 0;
    	Object o = null;
		// the whole list is scanned so that duplicates are always detected;
		// only elements ordered before the new one move the insertion index
		while (it.hasNext()) {
			o = it.next();
			// Any positive result moves the index past the element.
			comp = fComparator.compare(element,o);
			if(comp == 0){
				// A duplicate is an element the comparator ranks equal and that is also equal by
				// equals; the new element is dropped.
				if(element.equals(o)){
					//exit here if duplicate
					return false;
				}else{
					//equal under the comparator but a different object: placed after it
					x++;
				}
			}else if(comp > 0){
				x++;
			}
		}		
		fLinkedList.add(x, element);		
		return true;
    	
    }

    /**
     * Removes all the objects in the list.
     */
	public void clear() {
		fLinkedList.clear();
	}

    /**
     * Gets the item held at the specified index in the linked list.
     */
	public Object get(int index) {
		// Positions follow comparator order, not insertion order.
		return fLinkedList.get(index);
	}

    /**
     * Gets the last item in the linked list.
     */
	public Object getLast() {
		return fLinkedList.getLast();
	}

    /**
     * Gets a list iterator starting at the specified index to traverse the list.
     *
     * @param index index to start the list iterator
     */
	public ListIterator listIterator(int index) {
		return fLinkedList.listIterator(index);
	}
	
	/**
	 * Removes the object at the specified index
	 */
	public Object remove(int index){
		return fLinkedList.remove(index);
	}

	/**
	 * Removes the object in the chain.
	 * More costly than removeFirst().
	 */
	public boolean remove(Object o){
		return fLinkedList.remove(o);
	}	
		
    /**
     * Gets the first item in the linked list without removing it.
     */
	public Object first() throws NoSuchElementException {
		if(fLinkedList.size()==0){
			throw new NoSuchElementException();
		}
		return fLinkedList.get(0);
	}
	
    /**
     * Removes the first item in the linked list.
     */
	public Object removeFirst() {
		return fLinkedList.removeFirst();
	}

    /**
     * Removes the last item in the linked list.
     */
	public Object removeLast() {
		return fLinkedList.removeLast();
	}
	
    /**
     * Gets the number of items in the linked list.
     */
	public int size() {
		return fLinkedList.size();
	}

    /**
     * Converts the linked list into an array of objects.
     */
	public Object[] toArray() {
		return fLinkedList.toArray();
	}

    /**
     * Converts the linked list into an array of the same type.
     *
     * @param a array to create the list with
     */
	public Object[] toArray(Object [] a) {
		return fLinkedList.toArray(a);
	}
	
	public String toString(){
		return fLinkedList.toString();
	}
}
