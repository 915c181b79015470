/*
 * Tracks errors for one blame stack. Flagging records a new error message while the stack is
 * non-empty, sets the agent-side error trace filter flag and annotates the current frame; the next
 * pop sends an error snapshot from the popped entry if the throttle allows. Only one error is
 * pending at a time, and errorStrings remembers every message flagged until reset, so repeats are
 * not flagged again. The constructor registers a configuration listener that resets the throttle
 * count from ThrottleKey.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.AgentSideErrorTransactionTraceFilter;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/*
 * Records the first error flagged while the blame stack is not empty and,
 * when the frame is popped, sends an error snapshot subject to the throttle.
 */
public class ErrorSnapshotFeature implements IBlameStackFeature, IErrorSnapshotFeature {
	private BlameStackFeatureBlameStack stack;
	private Throttle throttle;
	private String errorString;
	public static final String NoErrorString = "NoError";
	
	/**
	 * Used to annotate the current frame with the error message.
	 */
	private final ComponentTracer fComponentTracer;
	
	/**
	 * The Agent object is used to get Introscope property from 
	 * introscope.properties file.
	 */
	private IAgent fAgent;
	
	/**
	 * Listen to change in errorsnapshots.throttle in introscope.properties.  
	 */
	public IConfigurationListener fListener;
	/* Keep track of errors that we already sent; there may be more than one per transaction */
	private Set errorStrings;
	public ErrorSnapshotFeature (final Throttle throttle, 
								 final BlameStackFeatureBlameStack stack,
								 final ComponentTracer componentTracer){
		this.throttle = throttle;
		this.stack = stack;
		fComponentTracer = componentTracer;
		errorStrings = new HashSet();
		// errorString holds the NoErrorString constant itself when nothing is pending; the checks
		// below compare by reference, not by content.
		errorString = NoErrorString;
	    //get agent handle from AgentShim
	    try{
	    	fAgent = AgentShim.getAgent();
	    	final ErrorSnapshotFeature snapshotFeature = this;
			fListener = new IConfigurationListener() {	
				public void onChange(IndexedProperties props) {
					snapshotFeature.updateThrottleCount (props);
				}
			};
			
			// Only reached when the agent was obtained; if AgentShim throws, the error is reported
			// and no throttle listener is registered.
			fAgent.addConfigurationListener (fListener);
	    }
	    catch(AgentNotAvailableException anae){
	    	AgentShim
			.handleError(
					"ErrorSnapshotFeature cannot access agent through AgentShim", anae);
	    }
	}
	
	public void onBeforePush (final BlameStackFeatureStackEntry entry) {}
	
	public void onAfterPop (final BlameStackFeatureStackEntry poppedEntry,
							final BlameStackFeatureStackEntry newTopEntry) {
		// The pending error is cleared even when the throttle refuses the snapshot, so one flag
		// causes at most one snapshot attempt, made on the first pop after it.
		if(errorString != NoErrorString) {
			sendErrorSnapshot(poppedEntry);
			errorString = NoErrorString;
		}
	}
	
	public boolean flagErrorInManagedApplication(final String errorMessage) {
		boolean result = false;

		// The set add runs last, so a message arriving while another is pending or while the stack
		// is empty is not remembered and can still be flagged later; a message already in the set
		// returns false.
		if (   !stack.IBlameStack_isEmpty()
			&& errorString == NoErrorString
			&& errorStrings.add(errorMessage)) {

			errorString = errorMessage;

			AgentSideErrorTransactionTraceFilter.AnyErrorFlag.set (Boolean.TRUE);
			annotateFrameWithError(errorMessage);
			result = true;
		}
		
		return result;
	}

	private void sendErrorSnapshot(final BlameStackFeatureStackEntry poppedEntry) {
		if(!throttle.request()) {
			Log.out.debug("Throttling an error snapshot");
			return;
		}
		
		Log.out.debug("Sending an error snapshot");
		
		final HashMap rootParams = new HashMap();
		rootParams.put("Trace Type","ErrorSnapshot");
		stack.makeAndSendSnapshot(poppedEntry, rootParams); 
	}
	
	public void tearDown() {}
	
	public void setFrontBoundary (final String component) {}
	
	public void setEndBoundary (final String component) {}

	public void annotateFrameWithError(final String string) {
		// The message is size-limited by InvocationData.limitSize before being attached as the
		// "Error Message" extra parameter.
		final String limitedString = InvocationData.limitSize(string);	
		fComponentTracer.addExtraParameter ("Error Message", limitedString);
	}
	
	public void reset() {
		// Lets previously flagged messages be flagged again; a pending errorString is left in
		// place.
		errorStrings.clear();
	}
	
	public void setThrottle (final Throttle throttle) {
		this.throttle = throttle;
	}

	public void updateThrottleCount (final IndexedProperties indexedProps) {
		final int throttleCount = indexedProps.safeGetPositiveIntProperty(
				ErrorReportingService.ThrottleKey,
				ErrorReportingService.DefaultThrottle,
				fAgent.IAgent_getModuleFeedback(),
				fAgent.IAgent_getStringLocalizer()); 
		throttle.setThrottle (throttleCount);
	}

}
