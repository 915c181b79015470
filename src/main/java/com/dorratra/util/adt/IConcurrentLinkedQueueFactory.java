package com.dorratra.util.adt;

/**
 * Factory for queues meant to be offered to and polled from by several threads at once.
 */
public interface IConcurrentLinkedQueueFactory {
    /**
     * Returns a queue that implements the IConcurrentQueue interfaces.
     * <p/>
     * The queue is constructed in a way that can be accessed in parallel
     * while maintaining consistency of the underlying structure.
     *
     * @return a non-null queue that can be read and written to concurrently.
     */
    IConcurrentQueue getConcurrentQueue();
}
