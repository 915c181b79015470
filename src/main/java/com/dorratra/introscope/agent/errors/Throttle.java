package com.dorratra.introscope.agent.errors;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * Limits the number of requests allowed between periodic clears.
 */
public class Throttle implements ITimestampedRunnable {
	final private IModuleFeedbackChannel feedbackChannel; // for when the throttle is
														  // triggered

	private int throttle;
	/**
	 * Requests since the last clear; reset to zero by the heartbeat every 15 seconds.
	 */
	private int currentCount;

	/**
	 * @param throttle
	 *            number that can be requested before <code>request</code>
	 *            returns <code>false</code>.
	 */
	public Throttle(IntervalHeartbeat clearHeartbeat, IModuleFeedbackChannel channel, int throttle) {
		this.feedbackChannel = channel;
		this.throttle = throttle;
		currentCount = 0;
		// Registers this throttle so the heartbeat calls it every 15000 ms to clear the count.
		clearHeartbeat.addBehavior(this, "Throttle clear", true,
			15/*sec*/ * 1000L, false);
	}

	public void ITimestampedRunnable_execute(long timestampMSec) {
		clear();
	}

	/**
	 * Non-clearing peek.
	 * @return <code>true</code> if a request would not trigger the throttle.
	 */
	public boolean peekIsOK() {
		synchronized (this) {
			return (currentCount < throttle);
		}
	}

	/**
	 * Clears the counter.
	 */
	private void clear() {
		synchronized (this) {
			currentCount = 0;
		}
	}

	/**
	 * Sets the number of requests that will be forwarded.
	 * @param throttle
	 */
	public void setThrottle(int throttle) {
		synchronized (this) {
			this.throttle = throttle;
		}
	}
	/**
	 * @return <code>true</code> if client can proceed.
	 */
	public boolean request() {
		int cur = 0;
		synchronized (this) {
			// Post-increment hands each caller a distinct prior count, so exactly one caller sees
			// cur equal to throttle and warns once per interval. With throttle 3, counts 0 to 2
			// proceed and count 3 warns.
			cur = currentCount++;
		}
		// Compared outside the lock, so a concurrent setThrottle may change the limit between the
		// increment and this check.
		if (cur == throttle) {
			feedbackChannel.warn("Temporarily throttling the errors sent"
					+ " because more than " + throttle
					+ " have occurred in a short time");

		}
		return cur < throttle; // calculate once so we don't need to be inside
							   // of the lock
	}
	public String toString() {
		return String.valueOf(throttle);
	}
}
