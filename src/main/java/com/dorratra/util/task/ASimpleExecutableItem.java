package com.dorratra.util.task;

/**
 * An IExecutableItem that always executes and ignores being aborted; subclasses only do the work.
 */
public abstract class ASimpleExecutableItem implements IExecutableItem {

    public boolean IExecutableItem_shouldStillExecute() {
        return true;
    }

    /**
     * Does nothing, so an item aborted by a stopping queue simply never runs.
     */
    public void IExecutableItem_executionAborted() {
    }
}
