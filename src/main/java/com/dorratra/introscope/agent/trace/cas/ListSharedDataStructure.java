package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * When multiple threads need to update a value and another thread needs to consume it (in a synchronous harvest
 * scenario), this is needed. The threads that might be updating simply offer their updates to the shared data
 * structure. After the offer goes in, they simply go out of this step with no dependency on any other thread
 * scheduling. In case there's another update already present, the offered update will be merged with it. This will
 * result in no difference from the thread merging its update itself (instead of offering it) with any update already
 * present.
 */
public class ListSharedDataStructure implements IRepository {

	/**
	 * Holds at most one merged pending update after each offer.
	 */
	private final ConcurrentLinkedQueue offeredUpdates = new ConcurrentLinkedQueue();

	/**
	 * Last published merged value; harvest reads replace it with a fresh instance (null without one).
	 */
	private final AtomicReference sharedValue = new AtomicReference();

	// Provides fresh shared element instances.
	private final ISharedElement kInstancer;

	/**
	 * The instance is used only to make fresh elements; with a null instance, as from the
	 * no-argument constructor, reset leaves no published value and get needs an offered update.
	 */
	public ListSharedDataStructure(ISharedElement instance) {
		kInstancer = instance;
		reset();
	}

	public ListSharedDataStructure() {
		this(null);
	}

	/**
	 * Drains pending updates into the offered one, then queues it again. With updates A and B
	 * pending, offering C gives one entry holding C+A+B. A thread that comes in between adds a
	 * second entry, which a later offer merges.
	 */
	public void offer(ISharedElement offered) {
		while (true) {
			ISharedElement other = (ISharedElement) offeredUpdates.poll();
			if (other == null) {
				offeredUpdates.add(offered);
				// The merged value is also published so readers see it without polling the queue.
				sharedValue.set(offered);
				break;
			}
			offered.merge(other);
		}
	}

	public String toString() {
		return Thread.currentThread().getName() + " value = " + sharedValue.get();
	}

	/**
	 * Takes the pending update off the queue so the caller owns it, or a fresh instance if the
	 * queue is empty.
	 */
	public ISharedElement get() {
		ISharedElement result = (ISharedElement) offeredUpdates.poll();
		if (result == null) {
			return kInstancer.getSharedElementInstance();
		} else {
			return result;
		}
	}

	public ISharedElement read(ISharedElement result) {
		// Pending updates are taken off the queue, so each one is owned here and merged once; an
		// update offered after this is kept for the next read.
		ISharedElement current;
		while ((current = (ISharedElement) offeredUpdates.poll()) != null) {
			result.merge(current);
		}

		return result;
	}

	/**
	 * Takes the published value off the queue too, so no later get or offer changes or merges it
	 * again, and then resets; an offer that merges it between these steps still counts it twice.
	 */
	public ISharedElement read() {
		ISharedElement result = (ISharedElement) sharedValue.get();
		offeredUpdates.remove(result);
		reset();

		return result;
	}

	public void reset() {
		sharedValue.set(kInstancer == null ? null : kInstancer.getSharedElementInstance());
	}

	/**
	 * Take, update, offer again: the merge happens through the queue and needs no lock. The
	 * hashcode is not used.
	 */
	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		ISharedElement element = get();
		updater.update(element, value, startTime);
		offer(element);
	}

	/**
	 * Always reports a change, so callers never skip this repository.
	 */
	public boolean hasNotChanged() {
		return false;
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) {
		// Drops the end time and calls the updater form that takes only a start time.
		update(updater, value, startTime, 0);
	}

	/**
	 * The callback is never called.
	 */
	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

	public boolean shouldBeHarvested() {
		return true;
	}

	/**
	 * True drops the pending queue and keeps the published value; false resets the published value
	 * and keeps the queue.
	 */
	public void cleanup(boolean offerBack) {
		if (offerBack) {
			offeredUpdates.clear();
		} else {
			reset();
		}
	}

}
