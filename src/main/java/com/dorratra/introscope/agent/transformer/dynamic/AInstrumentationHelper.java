package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.util.feedback.IValidationFeedbackChannel;

/**
 * Holds the instrumentation object, its acceptance callback and the byte code
 * validation settings, and hands them to instrumentation acceptors.
 */
public class AInstrumentationHelper {
	/* the instrumentation object can be passed around */
	private static volatile Object kInstrumentation;
	private static volatile OnInstrumentationAcceptedCallback kOnInstrumentationAccepted;
	/**
	 * Not volatile, unlike the two fields above, so a change made on one thread is not guaranteed
	 * visible to others.
	 */
	private static boolean kValidate = false;
	
	private static IValidationFeedbackChannel fFeedbackChannel;
	
	/**
	 * Initialize this class - this is to be called from premain, and "installs" a callback
	 * @param instrumentation the installed JVM resource (not data container)
	 * @param callback the callback invoked
	 */
	public static void initialize(Object instrumentation, OnInstrumentationAcceptedCallback callback) {
		// Before this runs, acceptors receive null for both the instrumentation and the callback.
		kInstrumentation = instrumentation;
		kOnInstrumentationAccepted = callback;
	};
	
	/**
	 * Pass the instrumentation and its callback to the acceptor, if there is one
	 * 
	 * @param acceptor the state 
	 */
	public static void applyInstrumentation(IInstrumentationAcceptor acceptor) {
		if (acceptor != null) {
			// Hands over whatever pair is current; a later initialize does not update acceptors
			// that were already given the old values.
			acceptor.setInstrumentation(kInstrumentation, kOnInstrumentationAccepted);
		}
	}

	/**
	 * Set whether byte code should be validated before application.
	 * 
	 * @param validate should the byte code be validated before applying the changes?
	 */
	public static void setValidate(boolean validate) {
		kValidate = validate;
	}
	
	/**
	 * Getter for the validate state.  If the byte code should be validated before application
	 * 
	 * @return if this implementation validates the byte code
	 */
	public static boolean isValidate() {
		return kValidate;
	}

	/**
	 * Set the feedback channel - the channel for validation feedback
	 * 
	 * @param feedbackChannel
	 */
	public static void setValidationFeedbackChannel(IValidationFeedbackChannel feedbackChannel) {
		fFeedbackChannel = feedbackChannel;
	}
	
	/**
	 * Get the channel for feedback pertaining to validating the byte code
	 * 
	 * @return The validation feedback channel
	 */
	public static IValidationFeedbackChannel getValidationFeedbackChannel() {
		return fFeedbackChannel;
	}

}
