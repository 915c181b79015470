/*
 * Connects the agent's per-thread cross-process correlation data to a WebLogic trace class that is
 * reached only through reflection. setWeblogicTracerClass stores the class in static fields and
 * looks up its four static trace methods through WeblogicTraceReflectionHelper. If that lookup
 * fails, both fields are reset to null and the static operations do nothing.
 * getCurrentCrossProcessData does one of three things: it reuses a correlation ID already held in
 * the component tracer's cache, adopts one deserialized from the trace's current bytes, or
 * generates a new one; in the latter two cases it writes the cache back with beginTrace.
 * incrementSeqId advances the sequence and passes the new bytes to propagateTrace, and teardown
 * calls endTrace.
 */
package com.dorratra.introscope.agent.transactiontrace.weblogic;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.APlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * an implementation of IPlatformCrossProcessDataHelper for the WebLogic Trace API
 */
public class WeblogicPlatformCrossProcessDataHelper
    implements IPlatformCrossProcessDataHelper
{
    /**
     * Holds the hash of the class name; compareTo orders helpers by subtracting this value from
     * the other object's hashCode.
     */
    public int hashcode = this.getClass().getName().hashCode();
    /**
     * Static, so it is shared by every instance; it stays non-null only after a successful method
     * lookup, and isWeblogicAppServerContext tests just this field.
     */
    private static Class weblogicTraceClass = null;
    /**
     * Cached Method handles for the trace class; set and cleared together with weblogicTraceClass
     * in setWeblogicTracerClass.
     */
    private static WeblogicTraceReflectionHelper helper = null;
    public static final String kWeblogicTraceClassName = "weblogic.trace.Trace";
    /**
     * Allow-list used by isAllowedClassName during deserialization; a class name must start with
     * one of these once array and descriptor wrapping has been removed.
     */
    private static final String[] kAllowedPackagePrefixes = new String[] {
        "java.lang.", "java.util.", "com.dorratra.introscope." };

    /**
     * The setter is static, so creating an instance replaces the class and helper used by every
     * other instance and by the static methods.
     */
    public WeblogicPlatformCrossProcessDataHelper(Class weblogicTrace)
    {
        setWeblogicTracerClass(weblogicTrace);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#isValidForPlatform()
     */
    public int isValidForPlatform()
    {
        // always 0
        return APlatformCrossProcessDataHelper.kIsValidForPlatform;
    }

    /**
     * The feedback argument is not read; the result is true only after setWeblogicTracerClass has
     * succeeded.
     */
    public static boolean isWeblogicAppServerContext(IModuleFeedbackChannel feedback)
    {

        boolean result = false;
        if (weblogicTraceClass != null)
        {
            result = true;
        }

        return result;
    }

    /**
     * A null class or any missing trace method makes the helper constructor throw, and the catch
     * below handles both cases.
     */
    public static void setWeblogicTracerClass(Class weblogicTracerClass)
    {
        weblogicTraceClass = weblogicTracerClass;
        try
        {
            helper = new WeblogicTraceReflectionHelper(weblogicTraceClass);
        }
        catch (Exception e)
        {
            // Resetting both fields together keeps them consistent, so a non-null class here
            // always comes with a usable helper.
            weblogicTraceClass = null;
            helper = null;
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#getCurrentCrossProcessData(boolean, com.dorratra.util.feedback.IModuleFeedbackChannel)
     */
    public SharedCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback)
    {
        SharedCrossProcessData result = null;
        // isValidForPlatform returns this same constant, so this branch is taken on each call and
        // the result comes from the static overload.
        if (isValidForPlatform() == APlatformCrossProcessDataHelper.kIsValidForPlatform)
        {
            result = getCurrentCrossProcessData(feedback);
        }
        return result;
    }

    /**
     * Writes the cache's outgoing serializable form rather than the cache object, so the trace
     * receives only what that form holds.
     */
    private static void writeStream(
        ByteArrayOutputStream stream,
        SharedCrossProcessData data)
        throws IOException
    {
        ObjectOutputStream ostream = new ObjectOutputStream(stream);
        ostream.writeObject(data.getOutgoingSerializableInstance());
    }

    /**
     * Reads cross process data from the given stream.
     *
     * @param stream stream 
     * @param feedback feedback 
     * @return the data read, or null if none or incompatible data was found
     * @throws AgentNotAvailableException 
     * @throws IOException 
     */
    private static SharedCrossProcessData readStream(
        ByteArrayInputStream stream,
        IModuleFeedbackChannel feedback)
        throws AgentNotAvailableException, IOException
    {
        // The anonymous subclass hooks class resolution, so every class named in the incoming
        // bytes is checked against the prefix list before it is loaded.
        ObjectInputStream istream = new ObjectInputStream(stream) {
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                if (!isAllowedClassName(desc.getName()))
                {
                    // InvalidClassException is an IOException, so it aborts readObject and passes
                    // out of readStream to the caller's IOException handler.
                    throw new InvalidClassException(desc.getName(), "Unexpected class in cross process data");
                }
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException
            {
                // Dynamic proxy classes are rejected whatever interfaces they name.
                throw new InvalidClassException("Unexpected proxy class in cross process data");
            }
        };
        SharedCrossProcessData.SerializableSharedCrossProcessData serObj = null;
        SharedCrossProcessData data = null;
        Object obj = null;
        try
        {
            // A ClassNotFoundException leaves obj null, so it follows the same path as a stream
            // that held a null.
            obj = istream.readObject();
        }
        catch (ClassNotFoundException cnfe)
        {
        }
        if (obj != null)
        {
            // Only the serializable form is accepted; any other object is logged at debug level
            // and the method returns null.
            if (obj instanceof SharedCrossProcessData.SerializableSharedCrossProcessData)
            {
                serObj = (SharedCrossProcessData.SerializableSharedCrossProcessData) obj;
                // Builds a fresh instance with empty strings and zero, then copies the received
                // fields in through syncCache; the caller reads the correlation ID, sequence and
                // flag from this copy.
                data = SharedCrossProcessData.createNewInstance("", "", 0);
                data.syncCache(serObj);
            }
            else
            {
                if (feedback.isDebugEnabled())
                {
                    AgentShim
                        .getAgent()
                        .IAgent_getModuleFeedback()
                        .debug(
                            "WebLogiclatformCrossProcessDataHelper: received an older/incompatible cross process data on wire.Ignoring this data, creating new correlation data");
                }
            }
        }
        else
        {
            if (feedback.isDebugEnabled())
            {
                AgentShim
                    .getAgent()
                    .IAgent_getModuleFeedback()
                    .debug("WebLogiclatformCrossProcessDataHelper: received null object on get from trace");
            }
        }
        // Null means nothing usable arrived; the caller then returns null without touching the
        // trace.
        return data;
    }

    /**
     * Receives names as ObjectStreamClass reports them, for example "java.lang.String",
     * "[Ljava.lang.String;" or "[[I".
     */
    private static boolean isAllowedClassName(String name)
    {
        String className = name;
        // Strips every array dimension: "[[I" becomes "I" and "[Ljava.lang.String;" becomes
        // "Ljava.lang.String;".
        while (className.startsWith("["))
        {
            className = className.substring(1);
        }
        if (className.length() == 1)
        {
            return true;
        }
        // Unwraps an object element descriptor, so "Ljava.lang.String;" becomes "java.lang.String"
        // before the prefix test.
        if (className.startsWith("L") && className.endsWith(";"))
        {
            className = className.substring(1, className.length() - 1);
        }
        // Plain prefix matching, so subpackages also pass: "java.util.concurrent.X" is accepted,
        // while "java.io.File" is refused because "java.io." is not listed.
        for (int i = 0; i < kAllowedPackagePrefixes.length; i++)
        {
            if (className.startsWith(kAllowedPackagePrefixes[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the thread's cache on success. It returns null when the class is unset, the cache is
     * missing, the received bytes give no usable data, or an exception was caught.
     */
    public static SharedCrossProcessData getCurrentCrossProcessData(IModuleFeedbackChannel feedback)
    {
        SharedCrossProcessData result = null;

        // Without a resolved trace class and helper there is nothing to read or write, so the
        // method returns null.
        if (weblogicTraceClass != null && helper != null)
        {

            try
            {
                //the cross process data is stored in a thread local
                //which in the component tracer is called the cross process data cache
            	SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache(); 
				// With no cache there is nothing to fill in, so the method warns and returns null.
				if (cache == null) {
					// should never happen!!
					AgentShim.getAgent().IAgent_getModuleFeedback().warn(
							"SharedCrossProcessData instance in the cache was found to be null. Cross process correlation may not work correctly");
					return result;
				}
				// A correlation ID that is already set means this thread is inside a transaction,
				// so the cache is returned as it stands and the trace is not read again.
				if(cache.getCorrelationID() != null)
                {                	
					// we are in the middle of a transaction within this agent, as the correlation id is already set
					if(feedback.isDebugEnabled())
					{
						feedback.debug("WeblogicPlatformCrossProcessDataHelper: getCurrentCrossProcessData returning existing cache");
					}					
					// Clears this flag each time an already correlated cache is reused.
					cache.setFirstInProcessFlag(false);
					return cache;
                }
                
                // at this point we are in a new transaction; check whether the Weblogic trace
                // already carries correlation data received from another process
                byte[] b = helper.currentTrace();
                                
                // Non-empty bytes mean the trace already carries data from another process; null
                // or empty bytes lead to a new correlation ID in the else branch.
                if (b != null && b.length > 0)
                {
                    // Deserialization failures, including a refused class, reach the IOException
                    // handler, and the method then returns null.
                    SharedCrossProcessData data = readStream(new ByteArrayInputStream(b), feedback);
                    if(data != null) // host process has already got a valid context  
                    {		
                    	String corid = data.getCorrelationID();
                    	// Received data without a correlation ID is not merged; the cache is still
                    	// returned, but nothing is written back to the trace.
                    	if (corid != null)
                        {
                    		cache.setCorrelationID(corid);
                    		SequenceId seq = data.getSeqID();
                            // The sequence is copied only when the received data has one.
                            if (seq != null)
                            {
                            	String seqid = seq.getSequenceId() ; 
                                cache.createSeqID(seqid);
                            }                    		
                    		cache.setPropagationFlag(data.getPropagationFlag());
                    		// copy across carried over optional parameters
                    		cache.copyOptionalParamsIn(data);
                    		if(feedback.isDebugEnabled())
                    		{
	                    		feedback.debug("WeblogicCrossProcessHelper:  Value of received propagationFlag " + data.getPropagationFlag());
	                    		feedback.debug("WeblogicCrossProcessHelper:  Value of received Corid " + data.getCorrelationID());
	                    		feedback.debug("WeblogicCrossProcessHelper:  Value of received SeqId " + data.getSeqID().getSequenceId());
                    		}                    		
                    		// put a new beginTrace mark in the weblogic server with the
                        	// data we received
                    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    		// Serialized after the merge, so the bytes handed to beginTrace carry
                    		// the adopted ID, sequence and flag.
                    		writeStream(stream, cache);
                    		// The bytes that beginTrace returns are ignored.
                    		helper.beginTrace(stream.toByteArray());
                        }
                    	result = cache;
                    }
                    else
                    {
                    	if (feedback.isDebugEnabled())
                        {
                            AgentShim
                                .getAgent()
                                .IAgent_getModuleFeedback()
                                .debug(
                                    "WeblogicPlatformCrossProcessData: SharedCrossProcessData instance was null. Cross process correlation may not work");
                        }
                    }
                }
                else 
                {
                    // create a new transaction correlation entry in the cache and add it to the trace mechanism to associate with this thread
                    cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true);
                    // In this branch the correlation ID originates in this process, so the
                    // sequence starts fresh and the propagation flag is set to 0.
                    cache.createSeqID();
                    cache.setPropagationFlag(0);
                    
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    writeStream(stream, cache);
                    // Passes the newly created data to the trace class through beginTrace.
                    helper.beginTrace(stream.toByteArray());
                    
                	result = cache;                    	
                }

            }
            catch (NoSuchMethodException nsme)
            {
                // Reflection failures are logged at error level, and the exception is logged again
                // at debug level; result stays null.
                feedback.error(nsme);
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(nsme);
                }
            }
            catch (InvocationTargetException ite)
            {
                feedback.error(ite);
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(ite);
                }
            }
            catch (IllegalAccessException iae)
            {
                feedback.error(iae);
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(iae);
                }
            }
            catch (IOException ioe)
            {
                // IO failures, including classes refused by the allow-list, log a fixed message
                // and leave result null.
                feedback.error(
                    "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(ioe);
                }
            }
            catch (ClassCastException cce)
            {
                feedback.error(cce);
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(cce);
                }
            }
            catch (AgentNotAvailableException anae)
            { //don't care, return null
            }
        }
        
        // Still null if any exception was caught or no usable data was received.
        return result;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#incrementAndPropagateSequenceId(com.dorratra.util.feedback.IModuleFeedbackChannel)
     */
    public void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback)
    {
        // Delegates to the static method; an instance holds no state of its own except hashcode.
        incrementSeqId(feedback);
    }

    /**
     * incrementSeqId
     *
     * @param feedback feedback 
     */
    public static void incrementSeqId(IModuleFeedbackChannel feedback)
    {
        // Only the class field is tested, because setWeblogicTracerClass sets the helper at the
        // same time.
        if (weblogicTraceClass != null)
        {
            try
            {
            	SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
            	
                if (cache != null)
                {
                	
                	if(feedback.isDebugEnabled())
                	{
                		feedback.debug("WeblogicPlatformCrossProcessData: before incrementSeqId " + cache.getSeqID().getSequenceIdOutgoingFormat());
                	}
                	// Incremented before serialization so the propagated bytes carry the new
                	// sequence.
                	cache.incrementSequenceId();                	
                	if(feedback.isDebugEnabled())
                	{
                		feedback.debug("WeblogicPlatformCrossProcessData: after incrementSeqId " + cache.getSeqID().getSequenceIdOutgoingFormat());
                	}
                	// hand the updated data to the weblogic trace via propagateTrace
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                	writeStream(stream, cache);
            		// The updated bytes go to propagateTrace rather than beginTrace, and nothing
            		// is returned.
            		helper.propagateTrace(stream.toByteArray());
            	}
                else
				{
					if (feedback.isDebugEnabled())
					{
						AgentShim
							.getAgent()
							.IAgent_getModuleFeedback()
							.debug(
								"WeblogicPlatformCrossProcessData: SharedCrossProcessData instance was null. Cross process correlation may not work");
					}
				}
            }
            catch (IOException ioe)
            {
                feedback.error(
                    "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(ioe);
                }
            }
            catch (InvocationTargetException ite)
            {
                feedback.error(
                    "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(ite);
                }
            }
            catch (IllegalAccessException iae)
            {
                feedback.error(
                    "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(iae);
                }
            }
            catch (AgentNotAvailableException anae)
            {//don't care
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#compareTo(java.lang.Object)
     */
    public int compareTo(Object other)
    {
        // Compares against the other object's hashCode rather than its hashcode field; the sign of
        // the difference gives the order.
        return other.hashCode() - this.hashcode;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#initialize(com.dorratra.util.feedback.IModuleFeedbackChannel)
     */
    public boolean initialize(IModuleFeedbackChannel feedback)
    {
        // Nothing to prepare here because the trace class is bound in the constructor.
        return true;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#teardown(com.dorratra.util.feedback.IModuleFeedbackChannel)
     */
    public void teardown(IModuleFeedbackChannel feedback)
    {
        // end the current weblogic trace
        try
        {
            // The bytes that endTrace returns are discarded.
            helper.endTrace();            
            if(feedback.isDebugEnabled())
        	{
        		feedback.debug("WweblogicPlatformHelper: teardown finished");
        	}
        }
        catch (InvocationTargetException ite)
        {
            //nothing really to do here
            feedback.error(
                "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
            if (feedback.isDebugEnabled())
            {
                feedback.debug(ite);
            }
        }
        catch (IllegalAccessException iae)
        {
            //nothing really to do here
            feedback.error(
                "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
            if (feedback.isDebugEnabled())
            {
                feedback.debug(iae);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#getPlatformType()
     */
    public int getPlatformType()
    {
        // Identifies this helper as the WebLogic platform type.
        return APlatformCrossProcessDataHelper.kWeblogicPlatformType;
    }

	/**
	 * Wraps four methods found by reflection; each invoke passes null as the target, which works
	 * only because they are static methods.
	 */
	private static class WeblogicTraceReflectionHelper {
		
		private Method fBeginTrace;
		private Method fEndTrace;
		private Method fPropagateTrace;
		private Method fCurrentTrace;
		
		
		private static final String kBeginTrace = "beginTrace";
		private static final String kEndTrace = "endTrace" ; 
		private static final String kPropagateTrace = "propagateTrace";
		private static final String kCurrentTrace = "currentTrace";
		
		private static final Class[] kEmptySignature = new Class[0];
		/**
		 * Resolves the class for byte[] through classForName("[B") on first use and caches it in
		 * the outer static field; later loads reuse the cached value.
		 */
		private static final Class[] kByteArraySignature = new Class[]{ WeblogicPlatformCrossProcessDataHelper.byteArrayClass == null ?
				WeblogicPlatformCrossProcessDataHelper.byteArrayClass = classForName("[B") :
				WeblogicPlatformCrossProcessDataHelper.byteArrayClass};

		private static final Object[] kEmptyArgs = new Object[0];

		/**
		 * Looks up the trace methods on the given weblogic trace class.
		 *
		 */
		WeblogicTraceReflectionHelper(Class weblogicTraceClass) throws NoSuchMethodException
		{
			// getDeclaredMethod finds only methods declared on this exact class, not inherited
			// ones; any missing name or signature throws NoSuchMethodException and aborts
			// construction.
			fBeginTrace = weblogicTraceClass.getDeclaredMethod(kBeginTrace, kByteArraySignature);
			fEndTrace = weblogicTraceClass.getDeclaredMethod(kEndTrace, kEmptySignature);   
			fPropagateTrace = weblogicTraceClass.getDeclaredMethod(kPropagateTrace, kByteArraySignature);	
			fCurrentTrace = weblogicTraceClass.getDeclaredMethod(kCurrentTrace, kEmptySignature); 
		}

		/**
		 * beginTrace
		 *
		 * @param traceArgs 
		 */

		byte[] beginTrace(byte[] traceArgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
		{
			Object[] args = new Object[] { traceArgs };
			// invoke returns the static method's result; the cast expects byte[], and a different
			// type would raise ClassCastException, which getCurrentCrossProcessData catches.
			byte[] bytes = (byte[]) fBeginTrace.invoke(null, args);
			return bytes;
		}
		byte[] endTrace() throws IllegalAccessException, InvocationTargetException
		{
			byte[] bytes = (byte[]) fEndTrace.invoke(null, kEmptyArgs);
			return bytes;
		}
		
		void propagateTrace(byte[] traceArgs) throws IllegalAccessException, InvocationTargetException {
			Object args[] = new Object[] { traceArgs };
			// Exceptions thrown inside the target method come back wrapped in
			// InvocationTargetException, which the callers catch and log.
			fPropagateTrace.invoke(null, args);
			
			return;
		}
		byte[] currentTrace() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
		{
			// Returns whatever bytes the trace currently holds for this thread; null or empty is
			// handled by the caller.
			byte[] out = (byte[]) fCurrentTrace.invoke(null, kEmptyArgs);			
			return out;
		}

	}
	
    static Class byteArrayClass;
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError with the original exception as
     * its cause, so it can be raised while initializing the static signature array.
     */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e1) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e1);
            }
        }
        catch (Throwable t) {
            // rethrow throws t unchanged; the return type only lets this line compile as a throw
            // statement.
            throw rethrow(t);
        }
    }
    /**
     * The unchecked cast to T lets a checked Throwable pass without a throws clause; at run time
     * the original exception object is thrown.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }    
}
