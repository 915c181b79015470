package com.dorratra.introscope.agent;

import com.dorratra.wilyassert.Assertion;

final public class ReentrancyHandler {
	//short and sweet, but a large enough collection of threads for most application servers.
	private static final int kMaximumSimultaneousThreadCount = 64;
	
	/**
	 * Slots below fCursor may be null after removals, but slots at or above fCursor are always
	 * null.
	 */
	private Thread fThreadList[];
	private int fCursor;
	
	public ReentrancyHandler() {
		fThreadList = new Thread[kMaximumSimultaneousThreadCount];
		fCursor = 0;
	}

	/**
	 * Returns true if the given thread is permitted to enter a reentrant zone of code.
	 * Entry is refused if the thread is already inside, or if there is no space left
	 * to track the thread.
	 */
	public boolean allowsEntry(Thread currentThread) {
		return findOrAdd(currentThread);
	}
	
	/**
	 * Should be called when a caller is leaving a reentrant zone of code. The thread should
	 * have been previously allowed entry, or an assert will be thrown.
	 */
	public void leave(Thread currentThread) {
			remove(currentThread);
	}

	/**
	 * The lookup and the insert share one lock, so the array cannot change between them. find and
	 * add are reached only from here.
	 */
	synchronized private boolean findOrAdd(Thread currentThread) {
		if (find(currentThread))
			return false;

		return add(currentThread);
	}

	private boolean find(Thread currentThread) {
		for (int x = 0; x < fCursor; x++) {
			if (fThreadList[x] == currentThread)
				return true;
		}

		return false;
	}

	/**
	 * Fills holes below fCursor before growing. When all 64 slots are taken, it returns false, and
	 * the caller cannot tell that apart from reentry.
	 */
	private boolean add(Thread currentThread) {
		//first try to insert a nice location in the middle.
		for (int x = 0; x < fCursor; x++) {
			if (fThreadList[x] == null) {
				fThreadList[x] = currentThread;
				return true;
			}
		}
			
		//if no space available, add from the next open space
		if (fCursor < kMaximumSimultaneousThreadCount) {
			fThreadList[fCursor++] = currentThread;
			return true;
		}
		
		//We denied entry to any thread which we didn't have space to add.
		return false;
	}
	
	synchronized private void remove(Thread currentThread) {
		for (int x = 0; x < fCursor; x++) {
			if (fThreadList[x] == currentThread) {
				fThreadList[x] = null;
				
				//create free space for additional threads by recycling array spaces when possible.
				if (x == fCursor - 1) {
					while (fCursor != 0 && fThreadList[fCursor - 1] == null)
						fCursor--;
				}
				
				return;
			}
		}
		
		// Reached when leave is called for a thread that is not inside, including one that
		// allowsEntry refused.
		Assertion.wilyAssert(false);
	}
}
