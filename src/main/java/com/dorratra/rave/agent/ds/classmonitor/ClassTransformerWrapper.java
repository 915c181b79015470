/*
 * Adapts the shared ClassTransformer singleton to the agent's ClassFileTransformer interface and
 * reports InterruptedException as feedback instead of passing it on. transform always returns the
 * original class bytes, so the loaded class is unchanged whether or not it was queued.
 * getNextClass lets the monitor drain or inspect the queue, and disable stops further queuing.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;
import com.dorratra.rave.agent.RaveAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.security.ProtectionDomain;

public class ClassTransformerWrapper implements ClassFileTransformer {
	private ClassTransformer transformer;
	
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;

    /**
     * The feedback channel and localizer are looked up once here. The transformer is the
     * process-wide singleton, so every wrapper shares one queue.
     */
    public ClassTransformerWrapper(IAgent agent) throws ClassFileTransformerShouldNotRunException {
    	this.fFeedback = RaveAgent.getCDFeedbackChannel(agent);
    	this.fLocalizer = agent.IAgent_getStringLocalizer();
    	
        this.transformer = ClassTransformer.getTransformer();
    }
    
    /**
     * The flag is cleared before draining, so an interrupt during the drain leaves the transformer
     * disabled, though some queued classes may remain.
     */
    public void disable() {
    	try {
			this.transformer.disable();
		} catch (InterruptedException e) {
			fFeedback.debug("Interrupted whilst clearing classes list");
		}
    }

	public byte[] transform(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			return this.transformer.transform(classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
		} catch (InterruptedException e) {
			// The localized warning takes the class name as its only argument; the untouched
			// buffer is returned so that class loading continues.
			fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Rave_Agent_Failed_To_Save_Class", className));
			return classfileBuffer;
		}

    }
	
	/**
	 * With keep true the head is peeked and stays queued; otherwise it is removed. Null means the
	 * queue was empty or the call was interrupted.
	 */
	public final ClassInfoContainer getNextClass(boolean keep) {
		try {
			return this.transformer.getNextClass(keep);
		} catch (InterruptedException e) {
			fFeedback.debug("Interrupted whilst retrieving class from list");
			return null;
		}
	}
}
