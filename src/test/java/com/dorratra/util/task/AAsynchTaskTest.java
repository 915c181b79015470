/*
 * Tests two shutdown paths: a synchronous cancel of an AAsynchTask must wait until the task thread
 * has finished, and an AsynchExecutionQueue stopped while an item is being added must abort that
 * item so the adding thread's wait ends. The second test forces that timing by hooking
 * ITask_isCompleted on the adding thread.
 */
package com.dorratra.util.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.thread.IThreadFactory;
import org.junit.Test;

public class AAsynchTaskTest {

    /** A synchronous cancel returns only after the task thread has stopped its work. */
    @Test
    public void cancelSynchWaitsForTaskThread() throws Exception {
        final boolean[] stopped = new boolean[1];
        AAsynchTask task = new AAsynchTask() {
            protected void doTask() {
                while (!IInterruptSource_shouldStop()) {
                    IInterruptSource_pauseIfNecessary();
                }
                try {
                    // The delay after the stop is seen makes the final assertion fail if
                    // cancelSynch returned without waiting for the thread.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                stopped[0] = true;
                IInterruptSource_hasCancelled();
            }
        };
        task.ITask_startTask(true);

        task.IInterruptableTask_cancelSynch();

        assertTrue(stopped[0]);
    }

    /**
     * An item added while a stop drains the queue is aborted, so a caller waiting on it is
     * released. The adding thread's completion check is answered first; the queue is then
     * stopped and given time to drain before the item is enqueued.
     */
    @Test
    public void executionQueueAbortsItemAddedDuringStop() throws Exception {
        final Thread[] worker = new Thread[1];
        IThreadFactory factory = new IThreadFactory() {
            // Keeps the created thread in worker[0] so the override can join it, and makes it a
            // daemon so a stuck worker cannot hold the JVM open.
            public Thread IThreadFactory_createNewThread(String nameFragment, Runnable toRun) {
                worker[0] = new Thread(toRun, nameFragment);
                worker[0].setDaemon(true);
                return worker[0];
            }

            public Thread IThreadFactory_createNewThread(int priority, String nameFragment, Runnable toRun) {
                return IThreadFactory_createNewThread(nameFragment, toRun);
            }
        };
        final AsynchExecutionQueue queue = new AsynchExecutionQueue("Test Queue", null, null, factory, true) {
            private boolean fStopped;

            public boolean ITask_isCompleted() {
                boolean completed = super.ITask_isCompleted();
                // fStopped limits the stop to the first completion check made on the Adder thread;
                // completed is read before the stop, so that call returns the state from before
                // the stop.
                if (!fStopped && Thread.currentThread().getName().equals("Adder")) {
                    fStopped = true;
                    IExecutionQueue_stop();
                    try {
                        // Waits up to one second for the worker thread to finish draining after
                        // the stop, before the adder goes on to enqueue.
                        worker[0].join(1000);
                    } catch (InterruptedException e) {
                    }
                }
                return completed;
            }
        };
        queue.IExecutionQueue_syncWithQueue();

        final boolean[] aborted = new boolean[1];
        Thread adder = new Thread(new Runnable() {
            public void run() {
                queue.IExecutionQueue_addExecutableItemAndWait(new ASimpleExecutableItem() {
                    public void IExecutableItem_execute() {
                    }

                    public void IExecutableItem_executionAborted() {
                        aborted[0] = true;
                    }
                });
            }
        }, "Adder");
        adder.setDaemon(true);
        adder.start();
        // Bounded wait: if the item were never aborted the adder would stay blocked, and the
        // assertions below fail instead of the test hanging.
        adder.join(5000);
        try {
            assertFalse(adder.isAlive());
            assertTrue(aborted[0]);
        } finally {
            adder.interrupt();
        }
    }
}
