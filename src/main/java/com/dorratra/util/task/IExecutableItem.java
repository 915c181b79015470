package com.dorratra.util.task;

/**
 * A unit of work given to an IExecutionQueue.
 */
public interface IExecutableItem {

    /**
     * Does the work; called on the queue's thread.
     */
    public void IExecutableItem_execute();

    /**
     * Called instead of IExecutableItem_execute when the item will not run.
     */
    public void IExecutableItem_executionAborted();

    /**
     * Asked just before execution; false aborts the item.
     */
    public boolean IExecutableItem_shouldStillExecute();
}
