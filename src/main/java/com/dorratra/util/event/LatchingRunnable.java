/*
 * Releases a latch when run, so another thread blocked in acquire waits until the run has
 * happened.
 */
package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;

public class LatchingRunnable implements Runnable {

	private final Latch fLatch;
	
	public LatchingRunnable() {
		fLatch = new Latch();
	}
	
	public void run() {
		fLatch.release();
	}
	
	public void acquire() throws InterruptedException {
		fLatch.acquire();
	}
}
