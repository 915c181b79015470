package com.dorratra.util.adt;

import java.util.EmptyStackException;

/**
 * A stack of long elements
 */
public final class LongStack {

	/**
	 * Default initial capacity 
	 */
	static final int kDefaultCapacity = 32;

	/**
	 * Storage for the stack 
	 */
	private long[] fStack;

	/**
	 * Index into the stack
	 */
	private int fCurrentIndex;

	/**
	 * Creates an empty stack with the default capacity.
	 */
	public LongStack() { 
		super(); 

		fStack = new long[kDefaultCapacity];
		// -1 marks an empty stack; fCurrentIndex always points at the top item.
		fCurrentIndex = -1;
	}

	/**
	 * Resets the fCurrentIndex to -1.
	 */
	public void reset() {
		// Only the index moves; old values stay in the array until overwritten.
		fCurrentIndex = -1;
	}

	/**
	 * Tests if this stack is empty.
	 *
	 * @return     <code>true</code> if and only if this stack contains
	 *             no items; <code>false</code> otherwise.
	 */
	public boolean isEmpty() {

		if (fCurrentIndex == -1) {
			return true;
		}

		return false;
	}

	/**
	 * Pushes an item onto the top of this stack.
	 *
	 * @param num the item to be pushed onto this stack.
	 * @see       com.dorratra.util.adt.LongStack#pop
	 */
	public void push(long num) {

		// first check the capacity
		fCurrentIndex++;
		// Capacity doubles when full: 32, 64, 128.
		if (fCurrentIndex >= fStack.length) {
			long[] newStack = new long[fStack.length * 2];
			System.arraycopy(fStack, 0, newStack, 0, fStack.length);
			fStack = newStack;
		}

		fStack[fCurrentIndex] = num;
	}

	/**
	 * Looks at the item at the top of this stack without removing it
	 * from the stack.
	 *
	 * @return     the item at the top of this stack.
	 */
	public long peek() {

		if (isEmpty()) {
			throw new EmptyStackException();
		}

		return fStack[fCurrentIndex];
	}

	/**
	 * Removes the object at the top of this stack and returns that
	 * object as the value of this function.
	 *
	 * @return     The object at the top of this stack.
	 */
	public long pop() {

		if (isEmpty()) {
			throw new EmptyStackException();
		}

		long val = fStack[fCurrentIndex];
		fCurrentIndex--;
		return val;
	}
}
