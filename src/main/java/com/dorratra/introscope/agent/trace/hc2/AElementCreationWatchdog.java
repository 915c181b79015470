package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.task.IExecutableItem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This watchdog is in charge of triggering aging when we start creating /
 * consuming too much transaction node. and in an extreme situation, try to
 * perform emergency aging (i.e. ageImmediately)
 */
class AElementCreationWatchdog {
	private final class ExecuteNormalAgingOnAbsoluteCreationLevelHit implements
			IExecutableItem {
		long[] counters;

		public boolean IExecutableItem_shouldStillExecute() {
			this.counters = fStructure
					.prepareTransactionStructureForAgingAndReturnCount();
			// Re-checks against the current count, since the request was queued earlier; a count
			// times three above the level, for example 40000 against 100000, is still needed.
			if ((this.counters[0] * 3) > kAbsoluteCreationAttentionLevel) {
				// Only one aging job of any kind may run; a refusal here skips this run.
				boolean changed = setIsExecutingAging(this);
				if (!changed) {
					fAgent.IAgent_getModuleFeedback().debug(
							WilyTransactionStructure.kWilyHarvestingModule,
							"Executing aging on absolute creation of transaction nodes "
									+ "attention level reached not performed because "
									+ AElementCreationWatchdog.this.fStartedAging
											.get() + " is already aging");
				}
				return changed;
			}
			return false;
		}

		public void IExecutableItem_executionAborted() {
			// Clears the pending flag so a later node creation can queue a new request.
			AElementCreationWatchdog.this.fStartedForcedAging.set(null);
		}

		public void IExecutableItem_execute() {
			IExecutableItem emergencyAging = null;
			try {
				// verify actual status this method is called because we think
				// we might have hit the absolute level
				long currentTime = System.currentTimeMillis();

				// The structure supplies the age span; nodes older than the cutoff are aged.
				long cutOff = currentTime - this.counters[1];

				VerifyAgingChildrenEditor editor = new VerifyAgingChildrenEditor(
						AElementCreationWatchdog.this.fAgent
								.IAgent_getModuleFeedback(), currentTime,
						cutOff, 0);
				AElementCreationWatchdog.this.fAgent
						.IAgent_getModuleFeedback()
						.debug(
								WilyTransactionStructure.kWilyHarvestingModule,
								"Executing aging on absolute creation of transaction nodes attention level reached");
				if (AElementCreationWatchdog.this.fStructure.executeAging(
						AElementCreationWatchdog.this.fStructure.getRoot(),
						editor)) {
					// A true result from aging escalates to a queued emergency run that ages
					// everything.
					emergencyAging = new ExecuteEmergencyAgingOnAbsoluteCreationLevelHit();
				}
				final int elements = WilyTransactionStructure.countElements();
				setTotalNumberOfNodesAsOfNow(elements);
			} finally {
				// Both flags are cleared before queuing the emergency job, otherwise its
				// shouldStillExecute would see aging still running and refuse.
				AElementCreationWatchdog.this.fStartedForcedAging.set(null);
				unsetIsExecutingAging(this);
				if (emergencyAging != null) {
					try {
						AElementCreationWatchdog.this.fStructure
								.getTransactionStructureQueue()
								.IExecutionQueue_addExecutableItem(
										emergencyAging);
					} catch (Exception e) {
						// we will loose emergency aging but at least we don't
						// go in alert
					}
				}
			}
		}
	}

	private final class ExecuteEmergencyAgingOnAbsoluteCreationLevelHit
			implements IExecutableItem {
		long[] counters;

		public boolean IExecutableItem_shouldStillExecute() {
			boolean changed = setIsExecutingAging(this);
			if (!changed) {
				fAgent.IAgent_getModuleFeedback().debug(
						WilyTransactionStructure.kWilyHarvestingModule,
						"Executing emergency aging on absolute creation of transaction nodes "
								+ "attention level reached not performed because "
								+ AElementCreationWatchdog.this.fStartedAging
										.get() + " is already aging");
			}
			return changed;
		}

		public void IExecutableItem_executionAborted() {
			AElementCreationWatchdog.this.fStartedForcedAging.set(null);
		}

		public void IExecutableItem_execute() {
			try {
				long currentTime = System.currentTimeMillis();

				AElementCreationWatchdog.this.fAgent.IAgent_getModuleFeedback()
						.debug(
								WilyTransactionStructure.kWilyHarvestingModule,
								"Executing Emergency aging on absolute creation of transaction nodes attention level reached");
				// Ages every node regardless of time.
				AElementCreationWatchdog.this.fStructure.ageAllImmediately();

				final int elements = WilyTransactionStructure.countElements();
				// Resynchronises the estimate with a real count and resets the partial counter.
				setTotalNumberOfNodesAsOfNow(elements);
			} finally {
				unsetIsExecutingAging(this);
			}
		}
	}

	private static final Module kModule = new Module("AElementCreationWatchdog");

	/**
	 * Node limit; aging is requested at a third of it and creation refused above it, so 100000
	 * requests above 33333 and refuses above 100000.
	 */
	static volatile int kAbsoluteCreationAttentionLevel = 100000;
	private final IGuaranteedCounter countNodesPartial;

	volatile int currentEstimateNumberofNodes;// currentEstimateNumberofNodes probably
											// should be in the
											// GuaranteedCounter as well

	final IAgent fAgent;

	final AtomicReference fStartedForcedAging = new AtomicReference();
	final AtomicReference fStartedAging = new AtomicReference();

	WilyTransactionStructure fStructure;

	public AElementCreationWatchdog(IAgent theAgent, WilyTransactionStructure theTransactionStructure) {
		countNodesPartial = theAgent.IAgent_getGuaranteedCounter();
		fAgent = theAgent;
		fStructure = theTransactionStructure;
	}

	/**
	 * No-agent constructor whose counter always reads zero, so checks use only the stored
	 * estimate; fStructure stays null and queuing would fail.
	 */
	public AElementCreationWatchdog() {
		fAgent = null;
		countNodesPartial = new IGuaranteedCounter() {

			public int next() {
				return 0;
			}

			public void reset() {

			}

			public IGuaranteedCounter getNewInstance() {

				return null;
			}

			public int peek() {

				return 0;
			}

			public int getAndSet(int theVal) {

				return 0;
			}

			public int prev() {

				return 0;
			}
		};
	}

	/**
	 * @return false if the limit was reached
	 */
	public boolean checkAddedElement() {
		// The counter is advanced only when the check passes, so refused creations are not
		// counted.
		int nodesPartial = countNodesPartial.peek();
		boolean result = checkTransactionStructure(nodesPartial);
		if (result) {
			countNodesPartial.next();
			return true;
		} else {
			return false;
		}
	}

	boolean checkTransactionStructure(int nodesPartial) {
		// Estimate is the last real count plus nodes created since.
		int currentEstimate = currentEstimateNumberofNodes + nodesPartial;
		if (((currentEstimate) * 3) > kAbsoluteCreationAttentionLevel) {
			if (fStartedForcedAging.get() == null) {
				IExecutableItem item = new ExecuteNormalAgingOnAbsoluteCreationLevelHit();
				// The compare-and-set ensures only one request is queued while one is pending.
				if (fStartedForcedAging.compareAndSet(null, item)) {
					this.fStructure.getTransactionStructureQueue()
							.IExecutionQueue_addExecutableItem(item);
				}
				if (( currentEstimate) > kAbsoluteCreationAttentionLevel) {
					// it still can go in when that happens to protect from too
					// much memory consumption
					return false;
				}
			}
		}
		// Creation is refused above the limit even when a request is already pending.
		if (( currentEstimate) > kAbsoluteCreationAttentionLevel) {
			return false;
		}
		return true;

	}

	public void resetPartialCount() {
		this.countNodesPartial.reset();
	}

	public void setTotalNumberOfNodesAsOfNow(int theNumberOfAliveElement) {
		this.currentEstimateNumberofNodes = theNumberOfAliveElement;
		resetPartialCount();
	}

	/**
	 * @return approximate number of node at the time the total was deposited
	 *         using setTotalNumberOfNodesAsOfNow
	 */
	public int getApproximateSize() {
		return this.currentEstimateNumberofNodes;
	}

	public int getPartialNodesCreated() {
		return this.countNodesPartial.peek();
	}

	/**
	 * @param theObject
	 * @return true if no aging was already running
	 */
	public boolean setIsExecutingAging(Object theObject) {
		return this.fStartedAging.compareAndSet(null, theObject);
	}

	/**
	 * 
	 * @param theObject
	 * @return true if the aging started by this object is running
	 */
	public boolean isExecutingAging(Object theObject) {
		return this.fStartedAging.get() == theObject;
	}

	/**
	 * @return true if any aging is currently running
	 */
	public boolean isAnyExecutingAging() {
		return this.fStartedAging.get() != null;
	}

	/**
	 * Clears the running aging if it was started by the given object.
	 * @param theObject
	 */
	public void unsetIsExecutingAging(Object theObject) {
		// Only the owner can clear the running flag, so a late call from another job has no
		// effect.
		this.fStartedAging.compareAndSet(theObject, null);
	}
}
