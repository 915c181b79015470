/*
 * Turns each metric binding whose blame stack has at least one component into a new binding with
 * the same frequency and value, named after the first blame component. The static entry point
 * locks the class and delegates to the lazily created singleton. The singleton caches the derived
 * AgentMetric under the pair of blame stack and metric, so each name is built once. A badly formed
 * name is reported to the feedback channel and that binding is skipped.
 */
package com.dorratra.introscope.stat.blame;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.adt.WeakElementArrayHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is a singleton factory to convert AgentMetricData arrays into
 * blamed ("Called") metric bindings.  For every binding that carries a non-empty
 * blame stack, a blamed binding is placed in the returned array.
 *
 * @see BlameStackSnapshot
 *
 *
 */
public final class BlameStackToCalledMetricConverter {
    /**
     * Synchronized on the class, so concurrent first calls cannot create two instances.
     */
    public static synchronized BlameStackToCalledMetricConverter getInstance() {
        if (sSingleton == null) {
            sSingleton = new BlameStackToCalledMetricConverter();
        }
        return sSingleton;
    }

    private BlameStackToCalledMetricConverter() {
    }

    /**
     * Takes no lock of its own; generateBlamedMetricBindings wraps it in the class lock.
     */
    public AgentMetricData[] generateBlamedMetricBindingsNonSync(IModuleFeedbackChannel feedback,
                                                  AgentMetricData[] bindingDataArray) {
        Assertion.wilyAssert(bindingDataArray != null);
        // Sized for the case where every binding is blamed. Unblamed bindings add nothing, so an
        // empty input or one with no blame yields a zero-length array.
        List newData = new ArrayList(bindingDataArray.length);
        StringBuffer buf = new StringBuffer(kDefaultStringBufferSize);

        int bindingDataArrayLength = bindingDataArray.length;
        for (int i = 0; i < bindingDataArrayLength; i++)
        {
            AgentMetricData bindingData = bindingDataArray[i];
            BlameStackSnapshot bss = bindingData.getTimeslicedValue().getBlameStackSnapshot();
            // A null snapshot or the empty terminal snapshot (count 0) means no blame, so the
            // binding is dropped.
            if (bss != null && bss.getComponentCount() > 0) {
                try {
                    Assertion.wilyAssert(bss.getComponentCount() > 0);
                    // The key's equality walks the whole parent chain, so two stacks that share a
                    // top component but differ below it get separate cache entries.
                    BlamedMetricCacheKey key = new BlamedMetricCacheKey(bss, bindingData.getAgentMetric());
                    AgentMetric blamedMetric = (AgentMetric)fBlamedMetricCache.get(key);
                    if (blamedMetric == null)
                    {
                        // Index 0 is the node just above the empty terminal. For a stack built as
                        // "A" and then "B", the count is 2 and index 0 is "A".
                        String topOfBlameStackString = bss.getComponent(0);
                        synchronized (buf)
                        {
                            // The buffer is reused for each binding, so it is cleared before the
                            // new name is built.
                            buf.setLength(0);
                            buf.append(topOfBlameStackString);
                            buf.append(kBlamedPrefixSegment);
                            // With top component "A", the URL "Servlets:Time" gives "A|Called
                            // Servlets:Time", and the URL "Count" gives "A|Called Metric:Count".
                            addMetricNameToPath(buf, bindingData.getBindingURL());
                        }
                            blamedMetric = new AgentMetric(buf.toString(), bindingData.getAttributeType());
                        fBlamedMetricCache.put(key, blamedMetric);
                    }

                    AgentMetricData blamedMetricData =
                        new AgentMetricData(blamedMetric,
                                         bindingData.getFrequency(),
                                         bindingData.getDataValue());
                    newData.add(blamedMetricData);
                } catch(BadlyFormedNameException bfne) {
                    feedback.error(bfne);
                }
            }
        }
        // Passing a typed array makes toArray return AgentMetricData[], so the cast holds.
        return (AgentMetricData[])newData.toArray(AgentMetricData.kZeroLengthESETimeslicedBindingArray);
    }

    public static synchronized AgentMetricData[] generateBlamedMetricBindings(IModuleFeedbackChannel feedback,
                                                           AgentMetricData[] bindingDataArray)
    {
        return BlameStackToCalledMetricConverter.getInstance().generateBlamedMetricBindingsNonSync(feedback, bindingDataArray);
    }


    /**
     * Adds the "Metric:" prefix only when the path has no colon, so every blamed name carries a
     * resource segment.
     */
    private static void addMetricNameToPath(StringBuffer name, String path) {
        if (path.indexOf(':') == -1) {
            name.append(kNoResourceBlamedPrefix);
            name.append(':');
        }
        name.append(path);
    }

    private final Map fBlamedMetricCache = new WeakElementArrayHashMap(0, 1);
    private static BlameStackToCalledMetricConverter sSingleton;

    private static final int kDefaultStringBufferSize = 256;
    private static final String kBlamedPrefixSegment = "|Called ";
    private static final String kNoResourceBlamedPrefix = "Metric";


    /**
     * The hash is computed once in the constructor from both fields, so neither field may be null.
     */
    private static class BlamedMetricCacheKey {
        private final BlameStackSnapshot fBlameStack;
        private final AgentMetric fMetric;
        private final int fHashCode;

        public BlamedMetricCacheKey(BlameStackSnapshot blameStack, AgentMetric metric) {
            fBlameStack = blameStack;
            fMetric = metric;
            fHashCode = calculateHashCode();
        }

        public boolean equals(Object obj) {
            BlamedMetricCacheKey other = (BlamedMetricCacheKey)obj;
            return other.fMetric.equals(fMetric) && other.fBlameStack.equals(fBlameStack);
        }

        public int hashCode() {
            return fHashCode;
        }

        private int calculateHashCode() {
            int hashCode = 17;
            hashCode = HashCodeUtils.accumulateHashCode(hashCode, fBlameStack.hashCode());
            hashCode = HashCodeUtils.accumulateHashCode(hashCode, fMetric.hashCode());
            return hashCode;
        }
    }
}
