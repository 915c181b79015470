/*
 * Counts invocations when they start by adding one to three counters at once. The first counter is
 * named by the formatted category, the second by the category plus the probe's class name, and the
 * third by category, class and method name. The three accumulators are held together in an
 * InvocationMetricHolder. It is built once and reused when the base class allows caching, and
 * built again for each invocation otherwise. Nothing happens at finish, and this factory never
 * reports itself shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public class MethodInvocationCounter extends ASingleInstanceTracerFactory {
    /**
     * Created lazily on the first start when caching is allowed; it stays null when caching is not
     * allowed.
     */
    private InvocationMetricHolder fHolder;

    //----------------------------------------------------------------------------------
    public MethodInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    //----------------------------------------------------------------------------------
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Fixed at kMethodName and final, so subclasses cannot change the reentrancy level.
        return ReentrancyLevel.kMethodName;
    }

    /**
     * Always false, so counting is never switched off by this factory.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    //----------------------------------------------------------------------------------
    public void ITracer_startTrace(int frameIndex, InvocationData invocationData) {
        InvocationMetricHolder invocationMetricHolder = getInvocationMetricHolder(invocationData);
        // One snapshot is taken and attached to all three increments.
        BlameStackSnapshot blameStackSnapshot = getBlameStackSnapshot(invocationData, invocationMetricHolder);

        // For category Foo, class com.x.Bar and method baz, the metrics are "Foo:Total Method
        // Invocations", "Foo|com.x.Bar:Total Method Invocations" and "Foo|com.x.Bar|baz:Total
        // Method Invocations".
        invocationMetricHolder.getCategoryCount().IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
        invocationMetricHolder.getInstanceCount().IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
        invocationMetricHolder.getMethodCount().IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
    }

    //----------------------------------------------------------------------------------
    protected BlameStackSnapshot getBlameStackSnapshot(InvocationData invocationData, InvocationMetricHolder invocationMetricHolder) {
        // Returns the empty snapshot so no blame context is attached; the method is protected, so
        // a subclass can supply its own.
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    //----------------------------------------------------------------------------------
    public void ITracer_finishTrace(int frameIndex, InvocationData invocationData) {
    }

    //----------------------------------------------------------------------------------
    protected final InvocationMetricHolder getInvocationMetricHolder(InvocationData invocationData) {
        // With caching, the holder and its formatted names come from the first invocation's data
        // and are reused for all later ones.
        if (canUseCaching()) {
            if (fHolder == null) {
                fHolder = new InvocationMetricHolder(invocationData);
            }

            return fHolder;
        } else {
            // Without caching, the category name is formatted again from each invocation's data,
            // and the three accumulators are fetched by name on every call.
            return new InvocationMetricHolder(invocationData);
        }
    }

    //----------------------------------------------------------------------------------
    protected final class InvocationMetricHolder {
        /**
         * The category|class|method path, which is also the prefix of the method-level metric
         * name.
         */
        private final String fComponent;
        private final IIntegerFluctuatingCounterDataAccumulator fCategoryCount;
        private final IIntegerFluctuatingCounterDataAccumulator fInstanceCount;
        private final IIntegerFluctuatingCounterDataAccumulator fMethodCount;

        //------------------------------------------------------------------------------
        public InvocationMetricHolder(InvocationData invocationData) {
            // The category name is derived from this invocation's data and prefixes all three
            // metric names.
            String categoryName = formatParameterizedName(invocationData);
            String categoryMetricName = new StringBuffer().append(categoryName).append(":").append
                    ("Total Method Invocations").toString();
            fCategoryCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator
                    (categoryMetricName);

            // The class level appends the probe's class name to the category, separated by "|".
            String instanceName = new StringBuffer().append(categoryName).append("|").append(getProbeIdentification().getProbeClassName()).toString();
            String instanceMetricName = new StringBuffer().append(instanceName).append(":").append
                    ("Total Method Invocations").toString();

            fInstanceCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator
                    (instanceMetricName);

            // The method level appends the probe's method name to the class-level name.
            fComponent = new StringBuffer().append(instanceName).append("|").append
                    (getProbeIdentification().getProbeMethodName()).toString();

            String methodMetricName = new StringBuffer().append(fComponent).append(":").append
                    ("Total Method Invocations").toString();

            fMethodCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator
                    (methodMetricName);
        }

        //------------------------------------------------------------------------------
        public final String getComponent() {
            return fComponent;
        }

        //------------------------------------------------------------------------------
        public final IIntegerFluctuatingCounterDataAccumulator getCategoryCount() {
            return fCategoryCount;
        }

        //------------------------------------------------------------------------------
        public final IIntegerFluctuatingCounterDataAccumulator getInstanceCount() {
            return fInstanceCount;
        }

        //------------------------------------------------------------------------------
        public final IIntegerFluctuatingCounterDataAccumulator getMethodCount() {
            return fMethodCount;
        }
    }
}
