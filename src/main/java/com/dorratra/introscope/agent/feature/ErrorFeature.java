/*
 * Records errors seen in monitored transactions in three ways: it tags stack elements with the
 * error text, queues throttled error snapshots on the agent, and raises error counts in
 * repositories for the element and for ancestors that subscribe to downstream errors. Static state
 * is set up lazily and holds the snapshot throttle and the per-transaction unique-error limit,
 * each backed by a hot property registered once with the agent's ConfigurationManager.
 * startErrorFeature must run before flagErrorInManagedApplication, because that method takes its
 * agent from the static field startErrorFeature sets.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.CommonFeatureHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.ILegacyErrorFeature;
import com.dorratra.introscope.agent.errors.Throttle;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;

/**
 * All fields are static, so every instance shares one agent, throttle and error limit, and the
 * instance methods only forward to that shared state.
 */
public class ErrorFeature implements ILegacyErrorFeature {

	private static final Module kModule = new Module("ErrorFeature");

	/**
	 * Null until startErrorFeature assigns it, and read only by the instance method
	 * flagErrorInManagedApplication.
	 */
	private static IAgent sAgent;

	// Throttle is updated every time a snapshot is considered, from the
	// throttle hot property
	public static Throttle sThrottle;
	/**
	 * Rewritten from the throttle property on every snapshot check, so a change to the hot
	 * property takes effect at the next error.
	 */
	public static int sThrottleCount;

	/**
	 * Each of these stays null until the matching lazy initializer runs on the first error that
	 * needs it.
	 */
	private static ConfigurationManager cm;
	private static PositiveIntegerConfigurationProperty throttleValue;
	private static PositiveIntegerConfigurationProperty sMaxUniqueErrCountInTxnProperty;

	// Error snapshots
	public static final String kThrottleKey = "introscope.agent.errorsnapshots.throttle";
	/**
	 * Key of the hot property that bounds how many distinct errors one transaction records, read
	 * into sMaxErrorCacheSize.
	 */
	public static final String kMaxUniqueErrorInTxnKey = "introscope.agent.errors.maxcount";
	public static final int DefaultThrottle = 10;
	public static final int sDefaultUniqueMaxErrCount = 10;
	/**
	 * Stays 0 until initializeErrorCount copies the property value, and it is copied only that
	 * once, so later edits of the hot property do not change it.
	 */
	public static int sMaxErrorCacheSize = 0;

	// Has the hot property been registered yet?
	private static volatile boolean throttleInitialized = false;
	/**
	 * Set only after the property is registered and its value copied, so a reader that sees true
	 * also sees a usable sMaxErrorCacheSize.
	 */
	private static volatile boolean bIsMaxUniqueErrCountInitialized = false;

	/**
	 * Construct and fetch an error snapshot for a transaction trace
	 * 
	 * @param data
	 */
	public static TransactionComponentData fetchErrorSnapshot(final InvocationData data, String errorMessage) {
		final Thread t = Thread.currentThread();
		final Throwable error = data.getInvocationThrownException();
		return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, error, errorMessage);
	}

	/**
	 * Takes the error explicitly, so callers can pass any stack element or an error that did not
	 * come from the element's own invocation.
	 */
	public static TransactionComponentData fetchErrorSnapshot(final Throwable error, final IStackElement data, String errorMessage) {
		final Thread t = Thread.currentThread();
		return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, error, errorMessage);
	}

	/**
	 * For example, an IllegalStateException with message "boom" gives
	 * "java.lang.IllegalStateException: boom"; if the invocation threw nothing, the result is
	 * null.
	 */
	public static String fetchErrorMessage(final InvocationData data) {
		final Throwable error = data.getInvocationThrownException();
		if (null != error) {
			return error.getClass().getName() + ": " + error.getMessage(); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returns true only if snapshots are enabled, the message is not on the ignore list, and the
	 * throttle grants a request; a throttle request is used up only once the first two checks
	 * pass.
	 */
	private static boolean shouldPassThisErrorForSnapshot(String errorMessage, IAgent agent) {
		final boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

		if (!throttleInitialized) {
			initializeThrottle(agent, feedback);
			// initialize once, after the hot property is registered it is never
			// unlocked
		}

		// The property holds an Integer, which is unboxed here and pushed into the throttle before
		// it is asked for a request.
		sThrottleCount = (Integer) throttleValue.getValue();

		sThrottle.setThrottle(sThrottleCount);

		if (ErrorReportingService.fIsSnapshotEnabled) {
			if (ErrorReportingService.shouldIgnore(errorMessage) == false) {
				// Send error if not being throttled.
				if (sThrottle.request()) {
					return true;
				} else {
					// Error snapshot is being throttled. no error is posted.
					if (isDebugEnabled) {
						feedback.debug(kModule, "Throttled an error snapshot");
					}
				}
			}
		}

		return false;
	}

	/**
	 * Construct and fetch an error snapshot for a transaction trace and send it
	 * to the server via the local agent
	 * 
	 * @param data
	 */
	public static void constructAndSendErrorSnapshotToServer(final InvocationData data, final String errorMessage,
			final IAgent agent) {
		// Uses the exception the invocation itself threw, which may be null.
		final Throwable error = data.getInvocationThrownException();
		constructAndSendErrorSnapshotToServer(data, error, errorMessage, agent);
	}

	public static void constructAndSendErrorSnapshotToServer(final IStackElement data, final Throwable error, final String errorMessage,
			final IAgent agent) {
		// The throttle check runs before the null test on data, so a call with null data can still
		// use up a throttle request while sending nothing.
		if (shouldPassThisErrorForSnapshot(errorMessage, agent)) {
			final boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
			final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			TransactionComponentData tcdata = null;

			if (null != data) {
				tcdata = fetchErrorSnapshot(error, data, errorMessage);
				if (null != tcdata) {
					// The snapshot goes onto the agent's event queue; a null snapshot is only
					// reported at debug level.
					agent.IAgent_queueEvent(tcdata);
				} else {
					if (isDebugEnabled) {
						feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null"); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Builds the error snapshot from the given top stack element rather than
	 * from where the error occurred
	 * 
	 * @param data
	 * @param errorMessage
	 * @param agent
	 * @param topElement
	 */
	public static void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(final InvocationData data,
			final String errorMessage, final IAgent agent, final IStackElement topElement) {
		// The snapshot is built from topElement's position on the stack, but the exception comes
		// from data, so an error caught lower down can be shown under another element.
		if (shouldPassThisErrorForSnapshot(errorMessage, agent)) {
			final boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
			final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			TransactionComponentData tcdata = null;

			if (null != data) {
				tcdata = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(topElement, Thread.currentThread(),
						data.getInvocationThrownException(), errorMessage);
				if (null != tcdata) {
					agent.IAgent_queueEvent(tcdata);
				} else {
					if (isDebugEnabled) {
						feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null"); //$NON-NLS-1$
					}
				}
			}
		}
	}

	public static void decorateTransactionsWithError(final InvocationData data, String errMsg) {
		final Throwable error = data.getInvocationThrownException();
		// Decoration happens only when the transaction structure traces instances of this
		// invocation; otherwise data is left untouched.
		if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data)) {

			if (error != null)
				data.put("Exception", InvocationData.limitSize(error.getMessage()));
			// The message is truncated by limitSize before it is stored, so the seen-errors set
			// holds the truncated text.
			String err = InvocationData.limitSize(errMsg);
			data.put("Error Message", err);

			data.getTransactionCollectionStatus().getErrorsSeenInThisTxn().add(err);
		}
	}

	/**
	 * If we are adding an error that was collected on another stackelement onto
	 * our current element, then we will need to deal with this using this
	 * method
	 * 
	 * @param data
	 * @param errMsg
	 * @param topElement
	 */
	public static void decorateTransactionsWithErrorOnOtherStackElement(final InvocationData data, String errMsg,
			IStackElement topElement) {

		final Throwable error = data.getInvocationThrownException();

		if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data)) {

			// Same steps as decorateTransactionsWithError, except that the entries and the
			// seen-errors record go onto topElement while the exception is still taken from data.
			IStackElement element = topElement;
			if (error != null)
				element.put("Exception", InvocationData.limitSize(error.getMessage()));

			String err = InvocationData.limitSize(errMsg);
			element.put("Error Message", err);

			element.getTransactionCollectionStatus().getErrorsSeenInThisTxn().add(err);

		}

	}

	/**
	 * Counts the error on the element's own start cursors, then on every ancestor that subscribes
	 * to downstream errors; a null element is ignored.
	 */
	public static void incrementErrorMetric(IStackElement stackData) {
		if (stackData != null) {
			incrementSelfErrorMetric(stackData);
			incrementUpstreamErrorMetric(stackData);
		}
	}

	public static void incrementSelfErrorMetric(IStackElement stackData) {
		for (int i = 0; i < stackData.getStartCursorsCount(); i++) {
			ITransactionElement te = stackData.getStartCursorAt(i);
			if (te != null) {
				IErrorSubscriber errSub = te.getErrorSubscriber();
				if (errSub != null) {
					IRepository sds = errSub.getLocalErrorRepository();
					if (sds != null) {
						// The hash code of the failing element is passed with each update, so
						// updates from the same element carry the same value.
						int hashcode = stackData.hashCode();
						sds.update(BlamePointTracer.getIncreaser(), 0, stackData.getWallClockFinishTime(), hashcode);
					}
				}
			}
		}

	}

	public static void incrementUpstreamErrorMetric(IStackElement stackData) {
		// Starts from the parent, because the element's own cursors were already counted by
		// incrementSelfErrorMetric.
		IStackElement cursorData = stackData.getParent();

		int stackRecursionCounter = 0;
		while (cursorData != null) {
			// Wrapped frames are passed over without touching their cursors, and they do not count
			// toward the depth limit.
			if (cursorData instanceof WrappedInvocationData) {
				cursorData = cursorData.getParent();
				continue;
			}
			Iterator it = cursorData.getStartCursorsIterator();
			while (it.hasNext()) {
				ITransactionElement te = (ITransactionElement) it.next();
				if (te != null) {
					IErrorSubscriber errSub = te.getErrorSubscriber();
					// Only subscribers that opt in to downstream errors are charged for an error
					// raised below them.
					if (errSub != null && errSub.subscribeToDownstreamErrors()) {
						IRepository sds = errSub.getLocalErrorRepository();
						if (sds != null) {
							int hashcode = stackData.hashCode();
							sds.update(BlamePointTracer.getIncreaser(), 0, stackData.getWallClockFinishTime(), hashcode);
						}
					}
				}
			}
			// The counter is compared before it is incremented, so with kMaxRecursive = 3 the
			// fifth non-wrapped ancestor throws after its cursors have been updated.
			if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
				// guards against an endless walk over a corrupted stack
				throw new TransactionTransitionException(
						"Exceeded depth of stack, most likely because the stack is corrupted.");
			}
			cursorData = cursorData.getParent();
		}
	}

	public static void incrementErrorMetric(WilyTransactionElement frontendNode, IStackElement stackData) {
		// There is no null check here, so the front-end node must already have an errors
		// repository.
		IRepository sds = frontendNode.getErrorsRepository();
		int hashcode = stackData.hashCode();
		sds.update(BlamePointTracer.getIncreaser(), 0, stackData.getWallClockFinishTime(), hashcode);
	}

	private static void initializeThrottle(IAgent agent, IModuleFeedbackChannel feedback) {
		// put throttle in -- on the agent side
		sThrottle = new Throttle(agent.IAgent_getCommonHeartbeat(), agent.IAgent_getModuleFeedback(),
				ErrorFeature.DefaultThrottle);

		final IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		cm = agent.IAgent_getConfigurationManager();
		// The property defaults to 10 and takes only positive integers, so the throttle limit is
		// never zero or negative.
		throttleValue = new PositiveIntegerConfigurationProperty(ErrorFeature.kThrottleKey,
				new Integer(ErrorFeature.DefaultThrottle), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer);
		cm.add(throttleValue);

		// The flag will be set last to ensure multiple properties do not get
		// created.
		throttleInitialized = true;
	}

	public static void createAndUpdateErrorRepository(String metricName, DataAccumulatorFactory dataAccumulatorFactory,
			IStackElement stackData, IAgent agent) {
		// errors repository
		AgentMetric errorsPerIntervalMetric = RepositoryFactory.unSafeGetMetricOfType(agent, metricName,
				MetricTypes.kLongIntervalCounter,
				"Invalid Names:Invalid name given for a long interval counter metric");
		AAgentMetricArray errorsPerIntervalMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);

		IRepository newErrRep = new SharedDataStructure2(CountMetricGathererWrapper
				.getFactory(true));
		// Insert-if-absent keeps a single repository per metric array when several traces arrive
		// at once: the existing one wins and the new one is dropped.
		IRepository prevErrRep = WilyTransactionStructure.getInstance().putIntoGlobalGathererIfAbsent(
				errorsPerIntervalMetricArray, newErrRep);
		if (prevErrRep != null) { // if prev map also exist, update prev
			newErrRep = prevErrRep;
		} // else, new map created just for this trace => update

		// Adds one count, stamped with the element's start and finish wall-clock times.
		newErrRep.update(BlamePointTracer.getIncreaser(), 0, stackData.getWallClockStartTime(),
				stackData.getWallClockFinishTime());
	}

	/**
	 * The transaction's error cache mixes Throwable objects and message strings; the method
	 * returns true when this error should be flagged as new for the current transaction.
	 */
	public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String errMsg) {
		final HashSet errorCache = VirtualStack.getTransactionCache().getErrorsSeenInThisTxn();
		boolean isThisNewErrMsg = false;

		if (!bIsMaxUniqueErrCountInitialized) {
			initializeErrorCount(agent);
		}

		// Ignored messages never qualify, even when the cache is already full.
		if (ErrorReportingService.shouldIgnore(errMsg)) {
			return false;
		}

		// Once the cache is full, for example 10 entries against a limit of 10, every error
		// qualifies and nothing more is added.
		if (errorCache.size() >= sMaxErrorCacheSize) {
			return true;
		} else if (error != null && errMsg != null) {
			// already seen this error or its message
			if (errorCache.contains(error) || !(isThisNewErrMsg = errorCache.add(errMsg))) {
				// Reached if the Throwable is already cached, or if adding errMsg returned false
				// because the message was present; because of short-circuiting, errMsg is not
				// added when the Throwable alone matched.
				return false;
			}
			if (isThisNewErrMsg) {
				// The Throwable is cached only after its message was newly added, so the same
				// exception object is refused next time even if its text differs.
				errorCache.add(error); // avoid adding empty error stack
				return true;
			}
		} else if (errMsg != null) {
			// e.g. url / database error
			return errorCache.add(errMsg);
		}

		// else - the error message is null; we will flag this as an error

		return true;
	}

	/**
	 * Registers the property that limits how many unique errors are recorded
	 * for each transaction.
	 * 
	 * @param agent
	 */
	private static void initializeErrorCount(IAgent agent) {
		final ConfigurationManager localCm = agent.IAgent_getConfigurationManager();

		// Registered like the throttle property: a hot positive integer with default 10.
		sMaxUniqueErrCountInTxnProperty = new PositiveIntegerConfigurationProperty(ErrorFeature.kMaxUniqueErrorInTxnKey,
				new Integer(ErrorFeature.sDefaultUniqueMaxErrCount), "Hot_Property_Configuration_Property", null, true, true,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		localCm.add(sMaxUniqueErrCountInTxnProperty);

		sMaxErrorCacheSize = ((Integer) sMaxUniqueErrCountInTxnProperty.getValue()).intValue();

		bIsMaxUniqueErrCountInitialized = true;
	}

	private void decorateTransactionsWithErrorOnOtherStackElement(String errMsg, IStackElement topElement) {
		// The tracing check is made on topElement itself, and only the message is stored because
		// no Throwable is available.
		if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(topElement)) {
			if (topElement != null) {
				IStackElement element = topElement;

				String err = InvocationData.limitSize(errMsg);
				element.put("Error Message", err);

				element.getTransactionCollectionStatus().getErrorsSeenInThisTxn().add(err);
			}
		}
	}

	private void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(final String errorMessage, final IAgent agent,
			final IStackElement topElement) {
		if (shouldPassThisErrorForSnapshot(errorMessage, agent)) {
			final boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
			final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			TransactionComponentData tcdata = null;

			// A null Throwable is passed, so the snapshot carries only the message text.
			tcdata = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(topElement, Thread.currentThread(), null, errorMessage);
			if (null != tcdata) {
				agent.IAgent_queueEvent(tcdata);
			} else {
				if (isDebugEnabled) {
					feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null"); //$NON-NLS-1$
				}
			}

		}
	}

	public boolean flagErrorInManagedApplication(final String errorMessage) {
		boolean result = false;

		// Relies on sAgent from startErrorFeature; a message that fails qualification leaves the
		// stack and the metrics untouched.
		if (evalErrorQualificationForCurrTxn(sAgent, null, errorMessage)) {

			// With an empty stack nothing is decorated, snapshotted or counted, yet the method
			// still returns true.
			IStackElement topElement = VirtualStack.peek();
			if (topElement != null) {
				decorateTransactionsWithErrorOnOtherStackElement(errorMessage, topElement);
				constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(errorMessage, sAgent, topElement);
				// since we got the top element right there, we can avoid
				// fetching it from the stack again
				incrementErrorMetric(topElement);
			}
			result = true;
		}

		return result;
	}

	public static void startErrorFeature(IAgent agent) {
		// The agent is stored before the feature is registered, so any call arriving through the
		// registration already finds sAgent set.
		sAgent = agent;
		ErrorSnapshotFeatureFactory.setAgent(agent);
		CommonFeatureHelper.registerFeature(new ErrorFeature());
	}

	public String getFeatureKey() {
		return "ErrorFeature";
	}

}
