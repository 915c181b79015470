package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

/**
 * Lets a worker thread sleep until another thread has work for it. A release that comes while
 * nobody waits is kept, so the next lockMonitor returns at once.
 */
public class TraceMonitor {

	private boolean released = false;

	/**
	 * Waits until releaseMonitor is called; an interrupt ends the wait early.
	 */
	public synchronized void lockMonitor() {
		try {
			// Loops for spurious wakeups and for waiters that another waiter beat to the release.
			while (!released) {
				wait();
			}
		} catch (InterruptedException e) {
			// the caller goes on as if released
		}
		// Two releases before one lock count as one.
		released = false;
	}

	public synchronized void releaseMonitor() {
		released = true;
		notifyAll();
	}
}
