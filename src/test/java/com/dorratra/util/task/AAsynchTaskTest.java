package com.dorratra.util.task;

import static org.junit.Assert.assertTrue;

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
}
