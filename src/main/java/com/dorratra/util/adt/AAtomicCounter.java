/*
 * Keeps a lock-free integer count starting at zero, so concurrent next and prev callers each get a
 * distinct updated value; peek reads it, while reset and getAndSet replace it.
 */
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A lock-free, thread-safe atomic counter.
 */
public class AAtomicCounter implements IGuaranteedCounter {

    private final AtomicInteger fCounter = new AtomicInteger(0);

    public int next(){
	return fCounter.incrementAndGet();
    }

    public int prev(){
	return fCounter.decrementAndGet();
    }

    public void reset(){
	fCounter.set(0);
    }

    /**
     * Returns a separate counter at zero that shares no state with this one.
     */
    public IGuaranteedCounter getNewInstance(){
	return new AAtomicCounter();
    }

    public int peek() {
	return fCounter.get();
    }
    
    public int getAndSet(int i){
      return fCounter.getAndSet(i);
    }
}
