package com.dorratra.util.adt;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class provides a fixed-size queue with an enqueue and dequeue interface.
 * When the queue is full, enqueueing an element drops the oldest element.
 */
public class FixedSizeRollingQueue {

	//
	// Static objects
	//
	/**
	 * A very commonly re-used ZERO LENGTH array
	 */
	private static final Object[] kZeroLengthObjectArray = new Object[0];

	//
	// Member Fields
	//
	/**
	 * The fixed-sized array of elements in this queue
	 */
	private final Object[] fElements;

	/**
	 * the index in fElements where the head is
	 */
	private int fHead;

	/**
	 * the index in fElements where the Tail is
	 */
	private int fTail;

	/**
	 * how many elements are in fElements
	 */
	private int fCount;

	//
	// Constructors And Init's
	//

	/**
	 * Construct a fixed-size queue with the specified maximum size.
	 * 
	 * @param size 
	 * 		The max number of elements in the queue
	 * @throws IllegalArgumentException if size is less than 1.
	 */
	public FixedSizeRollingQueue(int size) 
	{
		// A zero-length array would make increment divide by zero.
		if (size < 1)
			throw new IllegalArgumentException("Queue must support at least one element!");
		fHead = 0;
		fTail = 0;
		fCount = 0;
		fElements = new Object[size];
	}

	//
	// API and it's assoc helpers Impl's
	//

	/**
	 * Adds a data element to the end of the queue. If the queue is full,
	 * the oldest element is removed to make room.
	 * 
	 * @param data
	 *            the data to be added to the end of this queue
	 * @return the first element if it overflowed, otherwise null. This means
	 *         if u added a null to the queue, this method will return null
	 *         regardless of the contents of the queue if the queue was not
	 *         previously completely full.
	 */
	public synchronized Object enqueue(Object data) 
	{
		// Holds the lock on this queue; enqueueNonSync does not.
		return enqueueNonSync(data);
	}


	/**
	 * No lock is taken. Callers that mix this with the synchronized methods must hold the lock on
	 * this queue themselves.
	 */
	public Object enqueueNonSync(Object data) 
	{
		Object result = null;

		// First, see if the queue is completely full.
		// In this case, we will remove the
		// oldest element to make room.
		if (fCount == fElements.length) {
			// When full, fTail equals fHead, so the oldest slot has to be freed before addElement
			// writes there.
			result = removeElement();
		}

		addElement(data);

		// return the oldest element, if any.
		return result;
	}

	/**
	 * Removes the first element from the beginning of this queue
	 * @return An object if the queue is not empty, otherwise null.
	 */
	public synchronized Object dequeue() 
	{
		Object result = null;
		if (fCount > 0) {
			result = removeElement();
		}
		return result;
	}

	/**
	 * Returns the first element in this queue without destroying any elements
	 * @return the first element of this queue if not empty, otherwise null.
	 */
	public synchronized Object peek() 
	{
		// returns null if empty and no ArrayIndexOutOfBoundsException is thrown
		return fElements[fHead]; 
	}

	/**
	 * Returns all of the elements in this queue
	 * @return All of the elements in this queue
	 */
	public Object[] getContents() {return getContents(kZeroLengthObjectArray);}

	/**
	 * Returns all of the elements in this queue into an array of the same type
	 * as the one passed to this method
	 * @return the contents within the passed in array(or a new one if
	 *         potentialResultArray was not large enough).
	 */
	public synchronized Object[] getContents(Object[] potentialResultArray) 
	{
		Object[] resultArray = potentialResultArray;
		int count = fCount;

		// The result is a new array of the same component type when the given one is too small.
		// The zero-length default always leads to a new array unless the queue is empty.
		if (resultArray.length < count) {
			resultArray = (Object[]) Array.newInstance(resultArray.getClass().getComponentType(), count);
		}

		int cur = fHead;
		for (int i = 0; i < fCount; i++) {
			resultArray[i] = fElements[cur];
			cur = increment(cur);
		}

		// Match Collection.toArray() semantics
		if (resultArray.length > count) {
			resultArray[count] = null;
		}

		return resultArray;
	}

	/**
	 * Returns an enum of the elements in this queue in the order in which
	 * they would exit from this queue.
	 * 
	 * @return an enumeration of the elements in this queue
	 * 
	 * @see Enumeration
	 */
	public Enumeration elements() 
	{
		// The enumeration takes no lock. fIndex starts at the head seen at creation, while fCount
		// is read live on each call.
		return new Enumeration() 
		{
			private int fCurrentCount = 0;

			private int fIndex = fHead;

			public boolean hasMoreElements() 
			{
				if (fCurrentCount < fCount)
					return true;
				else
					return false;
			}

			public Object nextElement() 
			{
				if (fCurrentCount < fCount) {
					Object result = fElements[fIndex];
					fIndex = increment(fIndex);
					fCurrentCount++;
					return result;
				} else {
					throw new NoSuchElementException("No more elements in enumeration");
				}
			}
		};
	}

	/**
	 * @return true if this queue is empty, otherwise false.
	 */
	public boolean isEmpty() 
	{
		// isEmpty, size and capacity read fields without holding the lock.
		if (fCount == 0)
			return true;
		else
			return false;
	}

	// Size Info
	/**
	 * Returns how many elements are currently in this queue
	 *
	 * @return The number of elements currently in this queue.
	 */
	public int size() 
	{
		return fCount;
	}

	/**
	 * Returns how many elements can be contained in this queue
	 * 
	 * @return The potential to hold this many elements
	 */
	public int capacity() 
	{
		return fElements.length;
	}

	/**
	 * Empties out this queue
	 */
	public synchronized void clear() 
	{
		// Removing one element at a time nulls every used slot, which keeps peek returning null
		// afterwards.
		while (fCount > 0)
			removeElement();
	}

	// Other useful admin type calls
	/**
	 * Command that will show the elements within this queue
	 * 
	 * @param ps
	 *            the place to write out this data too.
	 */
	public void debug_show(PrintStream ps) 
	{
		ps.println("There are " + fCount + " (max " + fElements.length + ") total elements in the queue");
		int cur = fHead;
		for (int i = 0; i < fCount; i++) {
			// A null element makes debug_showElement throw NullPointerException.
			debug_showElement(ps, i, fElements[cur]);
			cur = increment(cur);
		}
	}

	/**
	 * Override me if u want, otherwise i will simply call the toString() method
	 * of the object
	 * 
	 * @param ps
	 * @param index
	 * @param obj
	 */
	public void debug_showElement(PrintStream ps, int index, Object obj) 
	{
		// refer to debug_show calls
		ps.println(""+index+".\t" + obj.toString());
	}

	//
	// Helper Methods
	//
	/**
	 * Helpful method for incrementing a counter that will roll over at the max
	 * size for the queue and reset to 0.
	 */
	private int increment(int currentCounter) 
	{
		// Wraps at the capacity. For example, with capacity 4, index 3 becomes 0.
		return (currentCounter + 1) % fElements.length;
	}

	/*
	 * assumes no overflow problem --- that is, there's already
	 * room in the array for the element being added. Assumes this will be
	 * reasonable since there is only 1 place where addElement is called, and we
	 * already guarantee such a condition.
	 */
	private void addElement(Object element) {
		// Keeps fTail equal to (fHead + fCount) % capacity.
		fElements[fTail] = element;
		fTail = increment(fTail);
		fCount++;
	}

	/*
	 * assumes fCount > 0. Every caller checks this before the call.
	 */
	private Object removeElement() {
		// Nulling the slot is also what lets peek return null on an empty queue.
		Object result = fElements[fHead];
		// Allows the GC to reclaim the memory...
		fElements[fHead] = null; 
		fHead = increment(fHead);
		fCount--;
		return result;
	}
}
