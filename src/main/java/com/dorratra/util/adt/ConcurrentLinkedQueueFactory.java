/*
 * Supplies queues backed by ConcurrentLinkedQueue. Both constructors ignore their arguments, so
 * either constructor the reflective loader picks yields the same factory.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentLinkedQueueFactory implements IConcurrentLinkedQueueFactory {

	public ConcurrentLinkedQueueFactory()
	{
		
	}
	public ConcurrentLinkedQueueFactory(IModuleFeedbackChannel feedback, IndexedProperties properties)
	{
		
	}
	
	public IConcurrentQueue getConcurrentQueue() {
		// Each call returns a new queue with its own backing queue; poll and peek return null when
		// it is empty.
		return new IConcurrentQueue(){
			
			final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();

			public void offer(Object o) {
				backingQueue.offer(o);
			}

			public Object poll() {
				return backingQueue.poll();
			}

			public Object peek() {
				return backingQueue.peek();
			}
		
		};
	}

}
