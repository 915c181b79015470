package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;

import java.security.ProtectionDomain;

/**
 * The class transformer listens out for class-loading events and converts the generated
 * byte code into {@link ClassInfoContainer} objects.  The container objects are held in a
 * central, thread-safe list which can then be processed by an {@link IInfoContainerProcessor} object.
 * <p>
 * The {@link #enabled} flag determines when the transformer is enabled and when it isn't.  While disabled,
 * the transformer is a no-op.
 * <p>
 * This class has to be a singleton, so shouldn't be constructed by an external caller.  Use the {@link #getTransformer} method
 * to obtain an instance.
 * <p>
 * @see ClassTransformerWrapper
 */
public final class ClassTransformer {
    /**
     * This is volatile because the class-loading threads read it while disable runs on another
     * thread.
     */
    private volatile boolean enabled = true;
	private final LinkedQueue classesList = new LinkedQueue();

	// If the processing of an entry fails with a RuntimeException or Error, that entry
	// is not returned to the list and so is lost.
	
	private ClassTransformer() {
		// Hint to JVM to start loading the implementation classes we'll need in this instace: 
		try {    
			// Loading these classes early avoids loading them for the first time from inside
			// transform; any failure is ignored.
			Class.forName( "com.dorratra.rave.agent.ds.classmonitor.ClassInfoContainer" );    
			Class.forName( "com.dorratra.EDU.oswego.cs.dl.util.concurrent.LinkedQueue" );    
		} catch(Throwable t) {}    
	}
	
	private final static ClassTransformer transformerInternal = new ClassTransformer();
	
	public final static ClassTransformer getTransformer() {
		return transformerInternal;
	}
	
	public final void disable() throws InterruptedException {
		//stop accumulation of more classes to be sent
		this.enabled = false;
		
		//take the accumulated classes off the list so that no memory is held by them.
        while (classesList.poll(0L) != null) {
            ;
        }
	}

	/**
	 * This never changes the bytecode; it always returns the buffer it received.
	 */
	public final byte[] transform(boolean classLoaderIsAvailable,
							ClassLoader loader,
							String className,
							Class classBeingRedefined,
							ProtectionDomain protectionDomain,
							byte[] classfileBuffer) throws IllegalClassFormatException, InterruptedException {
		// Skip classes loaded by this class's own loader and classes without a name.
		if(ClassTransformer.class.getClassLoader() != loader && className != null && this.enabled) {
			classesList.offer(new ClassInfoContainer(loader, className, classfileBuffer, false), 0);
		}
		
		return classfileBuffer;
	}
	
	/**
	 * With keep true the head is returned but stays in the list; otherwise it is removed.
	 */
	public final ClassInfoContainer getNextClass(boolean keep) throws InterruptedException {
		if (keep) {
			return (ClassInfoContainer)classesList.peek(); 
		}
		else
		{
			return (ClassInfoContainer)classesList.poll(0);
		}
	}
	
    /**
     * Returns true when an entry was taken. A non-null result from the processor is added back at
     * the tail for another pass.
     */
    public final boolean processNextClass(IInfoContainerProcessor processor) throws InterruptedException {
        ClassInfoContainer entry = null;
        
        try {
        	entry = (ClassInfoContainer) classesList.poll(0);
        } catch (InterruptedException e) {
        	// The processor is told of the failure before the interrupt is rethrown.
        	processor.onGetEntryException(e);
        	throw e;        	 
        }
        
        if (entry != null) {
        	final ClassInfoContainer processedEntry = processor.processEntry(entry);
        	
        	if (processedEntry != null) {
        		try {
                	classesList.offer(processedEntry, 0);
                } catch (InterruptedException e) {
                	processor.onPutEntryException(processedEntry.getClassName(), e);
                	throw e;        	 
                }
        	}
        }
        
        return entry != null;
    }
    
    public interface IInfoContainerProcessor {
    	ClassInfoContainer processEntry(ClassInfoContainer entry);
    	
    	void onGetEntryException(Exception e);
    	void onPutEntryException(String className, Exception e);
    }
    
    /**
     * A placeholder entry with every field null; calling getClassName on it would fail.
     */
    static final ClassInfoContainer BOGUS_CLASS_INFO = new ClassInfoContainer(null, null, null, false);
}
