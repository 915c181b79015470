/*
 * Builds a transaction trace tree from a thread's live stack. getTransactionSnapshotFromStack
 * walks from an element up through its parents, skipping subscriber and wrapped elements, and
 * stacks them so the outermost is converted first. An InvocationData becomes a chain of
 * components, one per blame start cursor; any other element becomes a single component. Each
 * result hangs under the deepest component built so far. Children gather in tempChildren lists,
 * which realizeSubcomponent turns into subnode arrays recursively. The root may be wrapped in a
 * business transaction component, and it is marked as an error snapshot.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class VirtualStackFeatureHelper {
	
	public static TransactionComponentData getTransactionSnapshotFromStack(IStackElement data, Thread t, Throwable error, String errorMessage)
	{
		// The walk runs from child to root, so popping the stack yields the outermost element
		// first.
		Stack stack = new Stack();
		IStackElement cursorData = data;
		int stackRecursionCounter = 0;
		while (cursorData != null)
		{
			if (!(cursorData instanceof INotAnOldModeStallSubscriber) && !(cursorData instanceof WrappedInvocationData))
			{
				stack.push(cursorData);
			}
			
			cursorData = cursorData.getParent();

			// The post-increment means the throw happens on the element after kMaxRecursive + 1
			// have been visited; this ends the walk if parent links form a cycle.
			if(stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive){
				throw new TransactionTransitionException(
						"Exceeded depth of stack, most likely because the stack is corrupted.");
			}
		}

	
		// If every element was skipped, the stack is empty and pop throws EmptyStackException.
		IStackElement popped = (IStackElement)stack.pop();
		Throwable errorForData = null;
		// The throwable goes only to the component of the element the walk started from; every
		// other component gets null.
		if (popped == data) 
			errorForData = error;
		else
			errorForData = null;
		
		TransactionComponentData root = null;
		if (popped instanceof InvocationData)
			root = VirtualStackFeatureHelper.getTransanctionSnapShotFromInvocationData( t, errorMessage, errorForData, (InvocationData)popped);
		else 
			root = VirtualStackFeatureHelper.getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped);
		
		// Null happens when the outermost InvocationData has a null cursor or no blame start
		// cursors.
		if (root == null)
			return null;

		TransactionComponentData cursor = null;
		cursor = VirtualStackFeatureHelper.getLastComponent(root);
		if (cursor != null) {
			while (stack.isEmpty() == false)
			{
				popped = (IStackElement)stack.pop();
				if (popped == data)
					errorForData = error;
				else 
					errorForData = null;
				
				TransactionComponentData child = null;
				if (popped instanceof InvocationData)
					child = VirtualStackFeatureHelper.getTransanctionSnapShotFromInvocationData( t, errorMessage, errorForData, (InvocationData)popped);
				else 
					child = VirtualStackFeatureHelper.getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped);				
				// A null child is skipped and the cursor stays put, so the next element attaches
				// to the same parent.
				if (child != null)
				{
					cursor.tempChildren.add(child);
					// Realizing the cursor also realizes the new child's subtree, which
					// getLastComponent needs, because it reads subnodes rather than tempChildren.
					VirtualStackFeatureHelper.realizeSubcomponent(cursor);
					cursor = VirtualStackFeatureHelper.getLastComponent(child);
				}
			}
	
			// Wrapping happens only when the root is not already a business segment; if the
			// builder returns null, the original root is kept.
			if (!root.getResource().startsWith("Business Segment")){
				TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
				if (bizDefComponent != null){
					VirtualStackFeatureHelper.realizeSubcomponent(bizDefComponent);
					root = bizDefComponent;
				}
			}

			root.setParameterValue("Trace Type", "ErrorSnapshot");
		}
		return root;
	}
	
	/**
	 * Follows the first subnode down to a leaf, and returns the input itself when it has no
	 * subnodes.
	 */
	private static TransactionComponentData getLastComponent(TransactionComponentData root)
	{
		TransactionComponentData temp = root;
		while (temp.getSubNodeCount() > 0)
		{
			temp = (TransactionComponentData)temp.getSubNode(0);
		}
		return temp;
	}
	

	private static void fillComponentParams(TransactionComponentData component, InvocationData data, Thread t, String errorMessage,	Throwable error) {
		// The map is attached before it is filled, so every later put lands in the component's
		// parameters; later puts override earlier ones with the same key.
		HashMap parameters = new HashMap();

		component.setParameters(parameters);

		parameters.put("Method", data.getProbeInformation().getProbeIdentification().getProbeMethodName()); 
		parameters.put("Method Descriptor", data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
		parameters.put("Class", data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName());

		data.addParameterCallbacks(parameters);

		IFactoryLevelParameterCallback[] staticCallbacks = data.getProbeInformation().getCallbacks();
		for(int i=0; i<staticCallbacks.length; i++){
			// Null entries in the probe's static callback array are skipped.
			if((staticCallbacks[i]) != null){
				staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
			}
		}

		ThreadGroup tg = t.getThreadGroup();
		// A thread that has terminated has a null thread group, and that case fails hard with an
		// Error.
		if (tg == null) {
			throw new Error("Threadgroup for thread is null");
		}
		final String threadName = InvocationData.limitSize(t.getName());
		if (threadName != null){
			parameters.put("Thread Name", threadName );
		}
		final String threadGroupName = InvocationData.limitSize(tg.getName());
		if (threadGroupName != null){
			parameters.put("Thread Group Name", threadGroupName );
		}

		// Add error parameters
		if (errorMessage != null) {
			parameters.put("Error Message",InvocationData.limitSize(errorMessage));
			parameters.put("Trace Type","ErrorSnapshot");
			if (error != null) {
				parameters.put("Exception",InvocationData.limitSize(errorMessage));
			}
		}		
	}

	/**
	 * Produces one component per BlameTransactionElement among the start cursors, each nested
	 * under the previous one; other elements are skipped. For cursors [blame A, other, blame B]
	 * the result is A with the single child B, and every component gets the same start, duration
	 * and parameters.
	 */
	public static TransactionComponentData getTransanctionSnapShotFromInvocationData(Thread t, String errorMessage, Throwable error, InvocationData data) {

		if (data.getCursor() == null){
			// A null cursor means the invocation data is no longer valid.
			return null;
		}
		long startTime = data.getWallClockStartTime();
		// Duration is measured up to now, since the invocation is still running.
		long roughlyDuration = MasterClock.currentTimeMillis() - startTime;
		TransactionComponentData root = null;
		TransactionComponentData curComponent = null;
		TransactionComponentData nextComponent = null;
		// Components of further start cursors are chained below the first one.
		boolean isRootComponentAlreadySet = false;

		for (int i = 0; i < data.getStartCursorsCount(); i++) {
			ITransactionElement element = data.getStartCursorAt(i);

			// we want to set all the parameters for the most child component
			// and we don't care about w/e our parent components are
			if (element instanceof BlameTransactionElement) {
				// get the component name and build it.
				nextComponent = TransactionComponentData
				.createMilliSecTransactionComponentData(
						((BlameTransactionElement) element)
						.getComponentName(),startTime, roughlyDuration);
				fillComponentParams(nextComponent, data, t,	errorMessage, error);

				// Children are collected in a temporary list first;
				// realizeSubcomponent turns them into an array.
				nextComponent.tempChildren = new ArrayList(TransactionHarvestHelper.kTempChildrenDefaultSize);

				if (!isRootComponentAlreadySet) {
					root = nextComponent;
					curComponent = root;
					isRootComponentAlreadySet =  true;
				} else {
					curComponent.tempChildren.add(nextComponent);
					curComponent = nextComponent;
				}
			}
		}


		// With no blame elements root stays null and no component is returned.
		if (root == null)
			return null;
		// Converts the nested tempChildren lists into subnode arrays down the whole chain.
		VirtualStackFeatureHelper.realizeSubcomponent(root);
		return root;
	}
	
	/**
	 * Builds one component named by the element's component name, filled from the VirtualStack
	 * callbacks and the element's own callbacks; "Exception" holds the throwable's message.
	 */
	public static TransactionComponentData getTransanctionSnapshotFromStackElement(Thread t, String errorMessage, Throwable error, IStackElement data)
	{
		
		long startTime = data.getWallClockStartTime();
		long duration = MasterClock.currentTimeMillis() - startTime;
		TransactionComponentData component = TransactionComponentData
		.createMilliSecTransactionComponentData(data.getComponentName(),startTime, duration);
		HashMap parameters = new HashMap();
		component.setParameters(parameters);
		if (data != null)
		{
			// add blame stack callbacks
			VirtualStack.addParameterCallbacks(parameters, data);
			data.addParameterCallbacks(parameters);
		}
		if (error != null)
		{
			parameters.put("Exception", error.getMessage());
		}
		if (errorMessage != null)
		{
			parameters.put("Error Message", errorMessage);
		}

		// An empty list is required here, because getTransactionSnapshotFromStack adds children to
		// it and realizeSubcomponent reads its size.
		component.tempChildren = new ArrayList(TransactionHarvestHelper.kTempChildrenDefaultSize);
		return component;
	}
	

	/**
	 * Every node reached must have a non-null tempChildren list; an empty list yields the shared
	 * kNoCalledComponents, and recursion depth equals tree depth.
	 */
	public static void realizeSubcomponent(TransactionComponentData root) {

		List tempChildren = root.tempChildren;
		int size = tempChildren.size();
		if (size == 0) {
			root.setSubNodes(TransactionComponentData.kNoCalledComponents);
		} else {
			TransactionComponentData[] subComponent = new TransactionComponentData[size];
			// toArray fills the exact-size array it is given, so subComponent holds the same
			// children that the loop below recurses into.
			root.setSubNodes((TransactionComponentData[]) tempChildren.toArray(subComponent));
			for (int j = 0; j < size; j++) {
				VirtualStackFeatureHelper.realizeSubcomponent(subComponent[j]);
			}
		}
	}
}
