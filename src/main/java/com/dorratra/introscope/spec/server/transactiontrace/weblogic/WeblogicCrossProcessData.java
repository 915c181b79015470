/*
 * Carries a correlation ID, a sequence count and a reporting mark between processes by encoding
 * them into a small byte array and handing it to static methods of a trace class that is reached
 * only through reflection. setWeblogicTracerClass must run first: until it succeeds in finding all
 * four trace methods, weblogicTraceClass stays null, every entry point skips its work, the
 * factories return null and isWeblogicAppServerContext reports false. createCrossProcessData
 * starts a trace with a fresh ID at sequence 0, and getCurrentCrossProcessData decodes whatever
 * bytes the trace class currently holds. The increment, decrement and mark methods push re-encoded
 * copies through propagateTrace, and a decrement that reaches 0 also ends the trace. Failures are
 * reported on the feedback channel rather than thrown.
 */
package com.dorratra.introscope.spec.server.transactiontrace.weblogic;

import com.dorratra.introscope.spec.server.transactiontrace.ACrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeblogicCrossProcessData extends ACrossProcessData implements ICrossProcessData
{

    /**
     * Encoded form of the three fields below, built once in the constructor; it is what gets
     * passed to the trace class.
     */
    private byte[] data;
    private String correlationID;
    private int seqNo;
    /**
     * Nonzero means marked; this code writes only 0 or 1, but a decoded value can be anything from
     * the single stored byte.
     */
    private int markedForReporting;

    /**
     * Shared by all instances; a null here switches every operation off, and
     * setWeblogicTracerClass resets it to null together with helper when method lookup fails.
     */
    private static Class weblogicTraceClass = null;
    private static WeblogicTraceReflectionHelper helper = null;
    public static final String kWeblogicTraceClassName = "weblogic.trace.Trace";

    /**
     * Encoding happens before the fields are assigned, so data always matches them; writeStream's
     * IOException reaches the callers, which log it.
     */
    private WeblogicCrossProcessData(String correlationID, int seqNo, int markedForReporting) throws IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeStream(stream, new StreamData(correlationID, seqNo, markedForReporting));
        data = stream.toByteArray();
        this.correlationID = correlationID;
        this.seqNo = seqNo;
        this.markedForReporting = markedForReporting;
    }

    public static WeblogicCrossProcessData getCurrentCrossProcessData(IModuleFeedbackChannel feedback)
    {
        WeblogicCrossProcessData result = null;
        if (weblogicTraceClass != null && helper != null)
        {
            try
            {
                // A null or empty array means no trace is active, and the method then returns null
                // without logging anything.
                byte[] b = helper.currentTrace();
                if (b != null && b.length > 0)
                {
                    try
                    {
                        // A truncated correlation ID makes readStream throw IOException, which is
                        // logged here and leaves the result null.
                        StreamData data = readStream(new ByteArrayInputStream(b));
                        result = new WeblogicCrossProcessData(data.correlationID, data.seqNo, data.markedForReporting);
                    }
                    catch (IOException ioe)
                    {
						feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
						feedback.debug(ioe);
                    }
                }
            }
            catch (NoSuchMethodException nsme)
            {
				feedback.error(nsme);
				feedback.debug(nsme);
            }
            catch (InvocationTargetException ite)
            {
				feedback.error(ite);
				feedback.debug(ite);
            }
            catch (IllegalAccessException iae)
            {
				feedback.error(iae);
				feedback.debug(iae);
            }
            catch (ClassCastException cce)
            {
				feedback.error(cce);
				feedback.debug(cce);
            }
        }
        // Null when the class is not configured, no trace bytes exist, or any reflective or
        // decoding step failed.
        return result;
    }

    public static WeblogicCrossProcessData createCrossProcessData(IModuleFeedbackChannel feedback)
    {
        WeblogicCrossProcessData result = null;
        if (weblogicTraceClass != null)
        {
            try
            {
                // Fresh ID, sequence 0 and reporting mark 0, so a trace always starts unmarked.
                StreamData data = new StreamData(GUIDGenerator.getInstance().generateKey(), 0, 0);
                WeblogicCrossProcessData cpData = new WeblogicCrossProcessData(data.correlationID, data.seqNo, data.markedForReporting);
                // The value returned by beginTrace is ignored; result is set only after the call
                // succeeds, so a failure returns null.
                helper.beginTrace(cpData.data);
                result = cpData;
            }
            catch (IOException ioe)
            {
				feedback.error(ioe);
				feedback.debug(ioe);
            }
            catch (NoSuchMethodException nsme)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(nsme);
            }
            catch (InvocationTargetException ite)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ite);
            }
            catch (IllegalAccessException iae)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(iae);
            }
        }

        return result;
    }

    /**
     * The helper constructor throws NoSuchMethodException if any of the four methods is absent,
     * and a null class fails in the same try block; either way both static fields end up null.
     */
    public static void setWeblogicTracerClass(Class traceClass)
    {
        weblogicTraceClass = traceClass;
        try
        {
            helper = new WeblogicTraceReflectionHelper(traceClass);
        }
        catch (Exception e)
        {
            // weblogic trace available, but well-known methods aren't accessible
            weblogicTraceClass = null;
            helper = null;
        }
    }

    public String getCorrelationID()
    {
        return correlationID;
    }

    public int getSequence()
    {
        return seqNo;
    }

    public int getReportingMark()
    {
    	return markedForReporting;
    }
    
    /**
     * Works from currentData, not from this instance, whose fields stay unchanged; for example
     * sequence 2 is written back as 3 with the same ID and mark.
     */
    public void incrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback)
    {
        if (weblogicTraceClass != null)
        {
            try
            {
                WeblogicCrossProcessData newData = new WeblogicCrossProcessData(currentData.getCorrelationID(),
                    currentData.getSequence() + 1, currentData.getReportingMark());
                helper.propagateTrace(newData.data);
            }
            catch (IOException ioe)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ioe);
            }
            catch (InvocationTargetException ite)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ite);
            }
            catch (IllegalAccessException iae)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(iae);
            }
        }
    }

    /**
     * Example: sequence 1 is written back as 0 and endTrace is then called; at any other resulting
     * value the trace stays open.
     */
    public void decrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback)
    {
        if (weblogicTraceClass != null)
        {
            try
            {
                WeblogicCrossProcessData newData = new WeblogicCrossProcessData(currentData.getCorrelationID(),
                    currentData.getSequence() - 1, currentData.getReportingMark());
                helper.propagateTrace(newData.data);
                if (newData.seqNo == 0)
                {
                    helper.endTrace();
                }
            }
            catch (IOException ioe)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ioe);
            }
            catch (InvocationTargetException ite)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ite);
            }
            catch (IllegalAccessException iae)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(iae);
            }
        }
    }

    /**
     * Only tells whether setWeblogicTracerClass succeeded; the feedback argument is not used.
     */
    public static boolean isWeblogicAppServerContext(IModuleFeedbackChannel feedback)
    {
        boolean result = weblogicTraceClass != null;
        return result;
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so the length, sequence and mark each
     * take exactly one byte, and getBytes uses the platform default charset; for example ID "abc",
     * sequence 2 and mark 0 encode as 3, 'a', 'b', 'c', 2, 0, six bytes in all.
     */
    private static void writeStream(ByteArrayOutputStream stream, StreamData data) throws IOException
    {
        // Format:
        //   length of correlation ID [1 byte]
        //   correlation ID [variable]
        //   sequence count [1 byte]
        //   reporting mark[1 byte]
        stream.write(data.correlationID.length());
        stream.write(data.correlationID.getBytes());
        stream.write(data.seqNo);
        stream.write(data.markedForReporting);
    }

    private static StreamData readStream(ByteArrayInputStream stream) throws IOException
    {
        // Format:
        //   length of correlation ID [1 byte]
        //   correlation ID [variable]
        //   sequence count [1 byte]
    	//   reporting mark[1 byte]

        int stringLen = stream.read();
        // The first byte gives the ID length, from 0 to 255, and exactly that many bytes must
        // follow or an IOException is raised; the sequence and mark come back as unsigned values
        // from 0 to 255.
        byte[] idBytes = new byte[stringLen];
        if (stream.read(idBytes, 0, stringLen) != stringLen)
        {
            throw new IOException("Corrupted correlation ID in trace data");
        }
        int seqNo = stream.read();
        int markedForReporting = stream.read();
        return new StreamData(new String(idBytes), seqNo, markedForReporting);
    }

    public String toString()
    {
        return new StringBuffer()
            .append("[WLXPData: corr=")
            .append(correlationID)
            .append(", seq=")
            .append(seqNo)
            .append(", markedForReporting=")
            .append(markedForReporting)
            .append("]").toString();
    }
    /**
     * Any nonzero mark counts as marked, matching the single-byte encoding.
     */
    public boolean isMarkedForSympatheticCrossJVMTracing()
    {
    	if (markedForReporting == 0)
    	{
    		return false;
    	}
    	return true;
    }
    /**
     * The field on this instance is set before encoding, so it reads as marked even if
     * propagateTrace then fails; the bytes sent carry currentData's ID and sequence with mark 1.
     */
    public void markForSympatheticCrossJVMTracing(ICrossProcessData currentData, IModuleFeedbackChannel feedback)
    {
        if (weblogicTraceClass != null)
        {
            try
            {
            		markedForReporting = 1;
	                WeblogicCrossProcessData newData = new WeblogicCrossProcessData(currentData.getCorrelationID(),
	                    currentData.getSequence(), 1);
	                helper.propagateTrace(newData.data);
            }
            catch (IOException ioe)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ioe);
            }
            catch (InvocationTargetException ite)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(ite);
            }
            catch (IllegalAccessException iae)
            {
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug(iae);
            }
        }
    }

    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError with the original as
     * its cause, so it can be called from static field initializers.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static class StreamData
    {
        String correlationID;
        int seqNo;
        int markedForReporting;

        StreamData(String correlationID, int seqNo, int markedForReporting)
        {
            this.correlationID = correlationID;
            this.seqNo = seqNo;
            this.markedForReporting = markedForReporting;
        }
    }

    private static class WeblogicTraceReflectionHelper
    {
        private Method fBeginTrace;
        private Method fEndTrace;
        private Method fPropagateTrace;
        private Method fCurrentTrace;

        private static final String kBeginTrace = "beginTrace";
        private static final String kEndTrace = "endTrace";
        private static final String kPropagateTrace = "propagateTrace";
        private static final String kCurrentTrace = "currentTrace";

        private static final Class[] kEmptySignature = new Class[0];
        /**
         * "[B" is the JVM name of byte[]; the resolved class is cached in byteArrayClass so later
         * lookups reuse it.
         */
        private static final Class[] kByteArraySignature = new Class[] { byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass };
        private static final Object[] kEmptyArgs = new Object[0];

        /**
         * getDeclaredMethod finds only methods declared directly on traceClass, not inherited
         * ones, and the first one that is missing aborts construction.
         */
        WeblogicTraceReflectionHelper(Class traceClass) throws NoSuchMethodException
        {
            fBeginTrace = traceClass.getDeclaredMethod(kBeginTrace, kByteArraySignature);
            fEndTrace = traceClass.getDeclaredMethod(kEndTrace, kEmptySignature);
            fPropagateTrace = traceClass.getDeclaredMethod(kPropagateTrace, kByteArraySignature);
            fCurrentTrace = traceClass.getDeclaredMethod(kCurrentTrace, kEmptySignature);
        }

        byte[] beginTrace(byte[] traceArgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
            Object[] args = new Object[] { traceArgs };
            // Invoked with a null target, so the trace methods have to be static; an exception
            // thrown inside them arrives wrapped in InvocationTargetException.
            byte[] bytes = (byte[]) fBeginTrace.invoke(null, args);
            return bytes;
        }

        byte[] endTrace() throws IllegalAccessException, InvocationTargetException
        {
            byte[] bytes = (byte[]) fEndTrace.invoke(null, kEmptyArgs);
            return bytes;
        }

        void propagateTrace(byte[] traceArgs) throws IllegalAccessException, InvocationTargetException
        {
            Object[] args = new Object[] { traceArgs };
            fPropagateTrace.invoke(null, args);
        }

        byte[] currentTrace() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
        {
            return (byte[]) fCurrentTrace.invoke(null, kEmptyArgs);
        }
    }

    /**
     * Lazily filled cache for the byte[] class used by kByteArraySignature.
     */
    static Class byteArrayClass;

}
