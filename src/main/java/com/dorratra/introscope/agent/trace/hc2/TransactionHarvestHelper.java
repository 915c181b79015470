/*
 * Turns a finished transaction's list of recorded instances into a tree of
 * TransactionComponentData and reports it to the agent's transaction trace controller. doHarvest
 * first asks the collection status and the filters whether the trace is wanted. It then walks the
 * instance list from its last entry back to its first, using a stack to nest each end instance's
 * component under the one still open. The business segment builder, the root and cross-process
 * parameter helpers and the legacy tail filter check are all called from that walk or right after
 * it. The static agent reference is shared by every call.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.VirtualStackFeatureHelper;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TransactionHarvestHelper
	{
	/**
	 * the default array size for the temporary children arrays.
	 */
	public static final int kTempChildrenDefaultSize = 4;

	/**
	 * Set once by the static block below and left null when AgentShim reports no agent is
	 * available.
	 */
	private static IAgent sAgent = null;

	static
		{
		try
			{
			sAgent = AgentShim.getAgent();
			}
		catch (AgentNotAvailableException e)
			{
			/* don't assert a false alarm */
			}
		}

	public static void doHarvest (ITransactionInstanceListProvider structure, IStackElement stckElement)
		{
		// determine whether the transaction is already marked for trace collection
		// could be because of filters or incoming or outgoing cross process
		TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
		// A trace already wanted because of the filters or because of cross-process marking skips
		// the filter round below.
		boolean currentTxnMarkedForCollection = (tcs.getDoTraceFlag() || tcs.isMarkedForCrossProcess()) ? true : false;

		// Validate transactions
		List trace = stckElement.getTransactionInstanceList();
		// Index of the last instance; the walk below runs from here down to 0.
		int position = trace.size() - 1;
		// Lists with fewer than two instances are never harvested; for example, a size of 1 gives
		// position 0 and returns at once.
		if (position <= 0)
			return;
		ITransactionInstance tFirstEnd = (ITransactionInstance) trace.get(position);

		// if our filters have not already decided on collecting, lets ask
		if (!currentTxnMarkedForCollection)
			{
			Map filterParams = tcs.getFilterParameters();
			// The duration of the last instance in the list is what the threshold filter compares
			// against.
			filterParams.put("introscope.transactiontrace.threshold.key", new Long(tFirstEnd.getDuration()));

			if (tcs.getErrorsSeenInThisTxn().size() > 0)
				{
				filterParams.put("introscope.transactiontrace.errorfilter.key", tcs.getErrorsSeenInThisTxn());
				}

			// Pessimistic filters run only when the final filters say no, because || stops at the
			// first true.
			currentTxnMarkedForCollection = FilterController.finalFiltersExecute(tcs) || FilterController.pessimisticFiltersExecute(tcs);

			// Pending tail filters keep the harvest going so the legacy tail filter check inside
			// the loop can still decide.
			if (!currentTxnMarkedForCollection && !tcs.anyPendingTailFilters())
				{
				return;
				}
			}

		Stack traversingStack = new Stack();
		if (!structure.validateTransaction(tFirstEnd))
			{
			return;
			}
		long duration = 0L;
		TransactionComponentData root = null;
		TransactionComponentData component = null;
		do
			{
			ITransactionInstance tend = (ITransactionInstance) trace.get(position);
			if (tend == null)
				return;
			ITransactionElement te = tend.getTransactionElement();
			if (te == null)
				return;
			if (te instanceof BlameTransactionElement)
				{
				BlameTransactionElement last = (BlameTransactionElement) te;
				// An end instance opens a component; a start instance, in the else branch below,
				// closes the component that is open.
				if (!last.isStartTrace())
					{
					ITransactionInstance tStart = tend.getStartInstance();
					if (tStart == null)
						return;
					te = tStart.getTransactionElement();
					// The component's start time comes from the paired start instance, and its
					// duration comes from the end instance.
					long startTrace = tStart.getData().getWallClockStartTime();
					duration = tend.getDuration();
					if (duration < 0L)
						{
						// duration should never be less than 0, but if it is assume 0
						Assertion.wilyAssert(duration >= 0, "The duration should be bigger than zero");
						duration = 0L;
						}
					component = TransactionComponentData.createMilliSecTransactionComponentData(last.getResourceName(), startTrace,
							duration);
					// An empty stack means nothing is open, so this component becomes the root;
					// otherwise it joins the children of the component on top.
					if (traversingStack.isEmpty())
						{
						root = component;
						}
					else
						{
						TransactionComponentData peekedItem = (TransactionComponentData) traversingStack.peek();
						peekedItem.tempChildren.add(component);
						}
					// The child list must exist before the push below, because later components in
					// the walk are appended to it while this one is on top.
					component.tempChildren = new ArrayList(kTempChildrenDefaultSize);
					Map parameters = new HashMap();
					component.setParameters(parameters);

					if (last instanceof WilyTransactionElement)
						{
						// The probe information is read from the parent element, cast to
						// WilyTransactionElement, not from the element itself.
						ProbeInformation fInfo = ((WilyTransactionElement) last.getParent()).fInfo;
						if (fInfo != null)
							{
							parameters.put("Method", fInfo.getProbeIdentification().getProbeMethodName());
							parameters.put("Method Descriptor", fInfo.getProbeIdentification()
									.getProbeMethodDescriptor());
							parameters.put("Class", fInfo.getProbeIdentification().getRuntimeFullClassName());
							IFactoryLevelParameterCallback[] staticCallbacks = fInfo.getCallbacks();
							// Null slots in the callback array are skipped.
							for (int i = 0; i < staticCallbacks.length; i++)
								{
								if (staticCallbacks[i] != null)
									{
									staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
									}
								}
							}
						}
					IStackElement dataElement = tend.getData();
					if (dataElement != null)
						{
						VirtualStack.addParameterCallbacks(parameters, dataElement);
						dataElement.addParameterCallbacks(parameters);
						}

					// Both values stay null when dataElement is null in the check above.
					Object error = (dataElement != null) ? dataElement.get("Exception") : null;
					Object errMsg = (dataElement != null) ? dataElement.get("Error Message") : null;

					if (error != null)
						{
						parameters.put("Exception", error);
						}
					if (errMsg != null)
						{
						parameters.put("Error Message", errMsg);
						}

					// if the transaction is marked for dumping, don't bother looking at the filters
					if (currentTxnMarkedForCollection == false)
						{
						// Checked per component until one passes; once it is true, the legacy tail
						// filters are not asked again.
						currentTxnMarkedForCollection = passesLegacyTailFilters(component, tcs);
						}

					// If there's a non-null stack - check to see if there's any socket read to capture
					IStackElement stackElement = tend.getData();
					if (stackElement != null)
						{
						Iterator i = stackElement.getAppMapSocketCursors();
						
						if (i != null)
                            while (i.hasNext())
                                {
                                SocketTransactionElement ste = (SocketTransactionElement) i.next();
                                // Every cursor writes the same key, so the map ends up holding the
                                // description from the last cursor the iterator returns.
                                parameters.put("Socket read", ste.getSocketDescription());
                                }
						}
					// The check is true only when this component has just become root; a root
					// already named as a business segment gets no wrapper.
					if (root == component && !component.getResource().startsWith("Business Segment"))
						{
						TransactionComponentData bizDefComponent = buildBusinessTransactionComponent(component);
						if (bizDefComponent != null)
							{
							// setup to add this one
							root = bizDefComponent;
							// The business component is pushed beneath this component so that,
							// after this component is popped, the wrapper is the component still
							// open.
							traversingStack.push(bizDefComponent);
							}
						}
					
					traversingStack.push(component);
					}
				else if (!traversingStack.isEmpty())
					{
					// Popping on an empty stack is skipped, so a start instance with nothing open
					// is ignored.
					traversingStack.pop();
					}
				}
			}
		while (--position >= 0);

		// Root parameters go in before the sampled check, so "Sampled" replaces the "Normal" trace
		// type that includeRootParams sets.
		includeRootParams(root.getParameters());
		VirtualStackFeatureHelper.realizeSubcomponent(root);
		if (tcs.isSampled())
			{
			root.getParameters().put("Trace Type", "Sampled");
			}
		sAgent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(root);
		}

	/**
	 * Returns null unless the component carries a "Business Definition" parameter. Otherwise it
	 * returns a new parent with the same start time and duration, with the given component as its
	 * only child.
	 */
	public static TransactionComponentData buildBusinessTransactionComponent (TransactionComponentData component)
		{
		TransactionComponentData bizDefComponent = null;
		String bizDefStr = component.getParameterValue("Business Definition");
		if (bizDefStr != null)
			{
			// Create a new transaction component to represent the Business Definition that should be first and add the current value as a child
			bizDefComponent = TransactionComponentData.createMilliSecTransactionComponentData(bizDefStr,
					component.getStartTimeInMillisecs(), component.getDurationInMillisecs());
			Map bizDefParameters = new HashMap();
			bizDefComponent.setParameters(bizDefParameters);
			Map params = component.getParameters();
			bizDefParameters.put("Business Definition", bizDefStr);
			// Business Definition, CEM Business Transaction and CorGUID are moved to the wrapper
			// and removed from the child, while URL and TxnTraceId are copied and stay on both.
			params.remove("Business Definition");

			String ttParamName = component.getParameterValue("CEM Business Transaction");
			String corGuid = component.getParameterValue("CorGUID");
			String url = component.getParameterValue("URL");
			String traceId = component.getParameterValue("TxnTraceId");
			// cleanup of parameters in the transaction segment, promote in Business Segment
			if (ttParamName != null)
				{
				bizDefParameters.put("CEM Business Transaction", ttParamName);
				params.remove("CEM Business Transaction");
				}
			if (corGuid != null)
				{
				bizDefParameters.put("CorGUID", corGuid);
				params.remove("CorGUID");
				}
			if (url != null)
				{
				bizDefParameters.put("URL", url);
				}
			if (traceId != null)
				{
				bizDefParameters.put("TxnTraceId", traceId);
				}

			bizDefComponent.tempChildren = new ArrayList(kTempChildrenDefaultSize);
			bizDefComponent.tempChildren.add(component);
			}
		return bizDefComponent;
		}

	/**
	 * Adds nothing unless the cross-process cache exists and holds a correlation ID. Each later
	 * value is added only when it is non-null.
	 */
	private static void includeCorParams (Map parameters)
		{
		SharedCrossProcessData cache = sAgent.IAgent_getComponentTracer().getCrossProcessDataCache();
		if (cache != null)
			{
			String corid = cache.getCorrelationID();
			if (corid != null)
				{
				parameters.put("CorCrossProcessData", corid);

				SequenceId id = cache.getSeqID();
				if (id != null)
					{
					String seqid = id.getSequenceId();
					if (seqid != null)
						{
						parameters.put("SeqNoCrossProcessData", seqid);
						}
					}
				String txnTraceId = cache.getStringParamIn("TxnTraceId");
	
		        // Each caller value is traced before the null check, so trace output also shows
		        // values that are absent.
		        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
	                sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID " + txnTraceId);
	
				if (txnTraceId != null)
					{
					parameters.put("CallerTxnTraceId", txnTraceId);
					}
	
				String callerTxnTime = cache.getStringParamIn("CallerTimestamp");
	
		        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
	                sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp " + callerTxnTime);
	
				if (callerTxnTime != null)
					{
					parameters.put("CallerTimestamp", callerTxnTime);
					}
	
				String nonBlockTxn = cache.getStringParamIn("NBThreadTxn");
	
		        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
	                sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = " + nonBlockTxn);
	
				if (nonBlockTxn != null)
					{
					parameters.put("NBThreadTxn", nonBlockTxn);
					}
				}
			}
		}

	/**
	 * Thread names go through InvocationData.limitSize before being stored, and a null result
	 * leaves the key out.
	 */
	private static void includeRootParams (Map parameters)
		{
		parameters.put("Trace Type", "Normal");

		String threadName = InvocationData.limitSize(Thread.currentThread().getName());
		if (threadName != null)
			parameters.put("Thread Name", threadName);

		String threadGroupName = InvocationData.limitSize(Thread.currentThread().getThreadGroup().getName());
		if (threadGroupName != null)
			parameters.put("Thread Group Name", threadGroupName);

		includeCorParams(parameters);
		}

	/**
	 * Receives the component just built in the walk, not necessarily the final root.
	 */
	private static boolean passesLegacyTailFilters (TransactionComponentData root, TransactionCollectStatus tcs)
		{
		return FilterController.pessimisticLegacyFiltersExecute(root, tcs);
		}


}
