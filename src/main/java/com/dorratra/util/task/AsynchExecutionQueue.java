package com.dorratra.util.task;

import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

/**
 * This class represents an asynchronous execution queue --
 * an asynchronous task which can be given work on-the-fly.
 */
public class AsynchExecutionQueue extends AAsynchTask implements IExecutionQueue {

    ////////////////////////////////////////////////////////////
    //                        CONSTANTS                       //
    ////////////////////////////////////////////////////////////

    private static final String kDefaultName= "Asynchronous Execution Queue";

    ////////////////////////////////////////////////////////////
    //                    MEMBER VARIABLES                    //
    ////////////////////////////////////////////////////////////

    // Feedback channel.
    private final IModuleFeedbackChannel fFeedback;

    // String localizer.
    private final IStringLocalizer fLocalizer;

    // Thread factory used for building the execution thread.
    private final IThreadFactory fThreadFactory;

    // The queue of work.
    private final BlockingQueue fInternalQueue;

    // Name.
    private final String fName;

    ////////////////////////////////////////////////////////////
    //                       CONSTRUCTORS                     //
    ////////////////////////////////////////////////////////////

    public AsynchExecutionQueue() {
        // The no-argument form starts the worker thread at once, with no feedback, so a failing
        // item is silently dropped.
        this(kDefaultName, null, null, null, true);
    }

    public AsynchExecutionQueue(String name) {
        this(name, null, null, null, true);
    }

    public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
        this(name, feedback, localizer, null, true);
    }

    public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer, boolean shouldStart) {
        this(name, feedback, localizer, null, shouldStart);
    }

    public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer, IThreadFactory threadFactory) {
        this(name, feedback, localizer, threadFactory, true);
    }

    /**
     * The queue is built before start() is called because the worker thread dequeues from it as
     * soon as it runs; with shouldStart false nothing is processed until start() is called
     * explicitly.
     */
    public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer, IThreadFactory threadFactory, boolean shouldStart) {
        // Initialize member variables.
        fName = name;
        fFeedback = feedback;
        fLocalizer= localizer;
        fThreadFactory= threadFactory;
        // The queue shares the task's name and feedback channel, so its diagnostics appear under
        // the same name as the worker thread.
        fInternalQueue = new BlockingQueue(fName, fFeedback);

        // Start the task if requested.
        // Starting the task should always succeed, so the exception is ignored.
        try {
            if(shouldStart) {
                start();
            }
        }
        catch (TaskAlreadyStartedException e) {
        }
    }

    // Method to call if start-up of the queue was deferred until later.
    public void start() throws TaskAlreadyStartedException {
        // With a supplied factory the thread is named with an " Execution" suffix; without one the
        // plain name is passed along with the flag true to the base class.
        if(fThreadFactory != null) {
            super.ITask_startTask(fName + " Execution", fThreadFactory);
        }
        else {
            super.ITask_startTask(fName, true);
        }
    }

    ////////////////////////////////////////////////////////////
    //                 ENCAPSULATION METHODS                  //
    ////////////////////////////////////////////////////////////

    // Determines if feedback and a string localizer are available.
    private boolean hasFeedbackAndLocalizer() {
        // Determine if feedback and a localizer exist.
        if((fFeedback != null) && (fLocalizer != null)) {
            return(true);
        }

        return(false);
    }

    // Get the feedback channel.
    private IModuleFeedbackChannel getModuleFeedback() { return(fFeedback); }

    // Get string localizer.
    private IStringLocalizer getStringLocalizer() { return(fLocalizer); }

    ////////////////////////////////////////////////////////////
    //                PUBLIC ENCAPSULATION METHODS            //
    ////////////////////////////////////////////////////////////

    // This method sets the max number of elements that the queue will hold.
    public void setMaxQueueSize(int limit) {
        fInternalQueue.setLimit(limit);
    }

    // Set the debugging feature on the queue.
    public void setQueueDebuggingFeature(String whichFeature, String logMessage, Object parameter) {
        fInternalQueue.setDebuggingFeature(whichFeature, logMessage, parameter);
    }

    ////////////////////////////////////////////////////////////
    //                 AAsynchTask OVERRIDES                  //
    ////////////////////////////////////////////////////////////

    protected void doTask() throws TaskException {
        // The item variable is reused across iterations; it is set before the finally block runs
        // because a failed dequeue continues before reaching the second try.
        IExecutableItem item;
        // Loop until the task is told to stop.
        while(true) {
            // Handle a pause request.
            IInterruptSource_pauseIfNecessary();

            // Clear the queue and return if the task should stop.
            if(IInterruptSource_shouldStop()) {
                // Clear the queue.
                clearQueue();
                // Notify the task listeners.
                IInterruptSource_hasCancelled();
                // Bail.
                return;
            }

            // An interrupt here is how cancel and pause requests reach a worker blocked on an
            // empty queue, so the loop goes back to the pause and stop checks instead of ending.
            try {
                // Grab the next item from the queue.
                item = (IExecutableItem)fInternalQueue.interruptableDequeue();
            }
            catch(InterruptedException e) {
                continue;
            }

            // Any Throwable from an item is caught so that one failing item never ends the worker
            // thread; later items still run.
            try {
                // Determine if the item should still execute.
                if(item.IExecutableItem_shouldStillExecute()) {
                    // Execute the item.
                    item.IExecutableItem_execute();
                }
                else {
                    item.IExecutableItem_executionAborted();
                }
            }
            catch (Throwable t) {
                // Without both feedback and a localizer, the failure is dropped with no trace.
                if(hasFeedbackAndLocalizer()) {
                    getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Asynch_Execution_Queue_Item_Execution_Failed"));
                    getModuleFeedback().error(t);
                }
            }
            finally {
                // Notify people who're interested that this wrapper has executed.
                synchronized(item) {
                    // Waking waiters in finally means a caller of addExecutableItemAndWait is
                    // released whether the item ran, was aborted or threw.
                    item.notifyAll();
                    item = null;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    //                   QUEUE MANIPULATION                   //
    ////////////////////////////////////////////////////////////

    // Adds an item to the queue; returns false if it was cancelled instead. Synchronized with
    // clearQueue, so a stop cannot drain the queue between the check and the enqueue.
    private synchronized boolean enqueue(IExecutableItem item) {
        // If the task is not cancelled, enqueue the item.
        // If the task is cancelled, cancel the item as well.
        if(!ITask_isCompleted()) {
            // The result of the internal enqueue is passed on, so a caller learns whether the item
            // really entered the queue and is due a notification.
            return fInternalQueue.enqueue(item);
        }
        else {
            // Work added after the task has completed is aborted at once rather than queued, since
            // no thread would ever take it.
            cancelItem(item);
            return false;
        }
    }

    // Cancels all items in the queue.
    private synchronized void clearQueue() {
        // This runs on the worker thread after a stop request; every item still waiting is aborted
        // and its waiters woken.
        IExecutableItem item;
        // Loop to flush the queue.
        while(!fInternalQueue.isEmpty()) {
            try {
                // Grab the item from the queue.
                item = (IExecutableItem)fInternalQueue.dequeue();
            }
            catch(InterruptedException e) {
                // An interrupted dequeue retries while items remain, so the queue is always
                // drained before the task reports cancellation.
                continue;
            }

            // Cancel the item.
            cancelItem(item);
        }
    }

    // Cancels an item.
    private void cancelItem(IExecutableItem item) {
        // A failure while aborting one item is caught so the rest of the queue is still cleared.
        try {
            // Cancel the item.
            item.IExecutableItem_executionAborted();
        }
        catch (Throwable t) {
            if(hasFeedbackAndLocalizer()) {
                if(getModuleFeedback().isVerboseEnabled()) {
                    getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Asynch_Execution_Queue_Cancel_Failed"));
                }
                // The throwable is always logged at verbose level; the warning text is only built
                // when verbose output is on.
                getModuleFeedback().verbose(t);
            }
        }
        finally {
            // Notify people who're interested that this wrapper has executed.
            synchronized(item) {
                // Notification happens even when abort throws, so a waiting caller is never left
                // blocked by a cancelled item.
                item.notifyAll();
            }
        }
    }

    ////////////////////////////////////////////////////////////
    //                 IExecutionQueue METHODS                //
    ////////////////////////////////////////////////////////////

    public void IExecutionQueue_addExecutableItem(IExecutableItem item) {
        // Items are wrapped so that each enqueue has its own private monitor; notifyAll on a
        // caller's object could wake unrelated waiters.
        enqueue(new WrapperItem(item));
    }

    /**
     * The caller blocks until the item has executed, aborted or been cancelled by a stop; the wait
     * is skipped when the item was refused.
     */
    public void IExecutionQueue_addExecutableItemAndWait(IExecutableItem item) {
        WrapperItem wrapper = new WrapperItem(item);
        // The synchronized context ensures that the wrapper cannot
        // execute until the wrapper itself stops executing.
        synchronized(wrapper) {
            // The lock is taken before enqueue so the worker's notifyAll, which needs the same
            // monitor, cannot fire before this thread starts waiting; otherwise the wake-up would
            // be lost and the caller would block forever.
            if(enqueue(wrapper)) {
                try {
                    // Wait for the wrapper to execute.
                    wrapper.wait();
                }
                catch(InterruptedException e) {
                    // Exit because an InterruptedException was received.
                    // This is part of normal operation of the asynch execution
                    // queue, so the interrupt is swallowed.
                }
            }
        }
    }

    /**
     * A no-op marker travels through the queue in order, so returning means every item added
     * before it has been handled.
     */
    public void IExecutionQueue_syncWithQueue() {
        IExecutableItem item = new MarkerItem();
        IExecutionQueue_addExecutableItemAndWait(item);
    }

    /**
     * Stopping is asynchronous: this returns at once and queued items are aborted by the worker.
     */
    public void IExecutionQueue_stop() {
        IInterruptableTask_cancelAsynch();
    }

    ////////////////////////////////////////////////////////////
    //            IInterruptableTask OVERRIDES                //
    ////////////////////////////////////////////////////////////

    public void IInterruptableTask_cancelAsynch() {
        // The stop flag is set before the interrupt so the worker, woken from its blocking
        // dequeue, sees the request on its next check.
        super.IInterruptableTask_cancelAsynch();
        interruptTask();
    }

    public void IInterruptableTask_cancelSynch() {
        // The asynchronous request and interrupt come first because the synchronous cancel waits
        // for the worker, which could otherwise stay blocked on an empty queue forever.
        super.IInterruptableTask_cancelAsynch();
        interruptTask();
        super.IInterruptableTask_cancelSynch();
    }

    public void IInterruptableTask_pauseAsynch() {
        super.IInterruptableTask_pauseAsynch();
        interruptTask();
    }

    public void IInterruptableTask_pauseSynch() {
        // As with cancel, the worker is interrupted before the synchronous pause waits, so it can
        // reach the pause check.
        super.IInterruptableTask_pauseAsynch();
        interruptTask();
        super.IInterruptableTask_pauseSynch();
    }

    ////////////////////////////////////////////////////////////
    //                  INTERNAL CLASSES                      //
    ////////////////////////////////////////////////////////////

    // Small wrapper class around an IExecutableItem that allows it to wait until execution ends.
    private static final class WrapperItem implements IExecutableItem {

        ////////////////////////////////////////////////////////////
        //                    MEMBER VARIABLES                    //
        ////////////////////////////////////////////////////////////
        private IExecutableItem fItem;

        ////////////////////////////////////////////////////////////
        //                       CONSTRUCTORS                     //
        ////////////////////////////////////////////////////////////
        public WrapperItem(IExecutableItem item) {
            // The inner item is stored as given; a null item fails only when the worker calls into
            // it.
            fItem = item;
        }

        ////////////////////////////////////////////////////////////
        //                   EXECUTION METHODS                    //
        ////////////////////////////////////////////////////////////
        public boolean IExecutableItem_shouldStillExecute() {
            return fItem.IExecutableItem_shouldStillExecute();
        }

        public void IExecutableItem_executionAborted() {
            fItem.IExecutableItem_executionAborted();
        }

        public void IExecutableItem_execute() {
            fItem.IExecutableItem_execute();
        }
    }

    // Small wrapper class helps to synch with the queue.
    private static final class MarkerItem extends ASimpleExecutableItem {

        ////////////////////////////////////////////////////////////
        //                       CONSTRUCTORS                     //
        ////////////////////////////////////////////////////////////
        public MarkerItem() {}

        ////////////////////////////////////////////////////////////
        //                   EXECUTION METHODS                    //
        ////////////////////////////////////////////////////////////
        public void IExecutableItem_execute() {}
    }
}
