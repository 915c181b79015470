package com.dorratra.util.task;

/**
 * A queue that executes the items given to it, in order, on its own thread.
 */
public interface IExecutionQueue {

    /**
     * Returns without waiting; the item runs later on the queue's thread, after every item added
     * before it.
     */
    public void IExecutionQueue_addExecutableItem(IExecutableItem item);

    /**
     * Returns once the item has executed or was aborted.
     */
    public void IExecutionQueue_addExecutableItemAndWait(IExecutableItem item);

    /**
     * Returns once every item added before has executed or was aborted.
     */
    public void IExecutionQueue_syncWithQueue();

    /**
     * Stops the queue; items still queued are aborted.
     */
    public void IExecutionQueue_stop();
}
