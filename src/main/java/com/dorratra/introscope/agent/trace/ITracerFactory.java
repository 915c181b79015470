package com.dorratra.introscope.agent.trace;

public interface ITracerFactory {
    /**
     * Keys and allowed values read from a tracer's AttributeListing parameters.
     */
    public final static String kNameKey = "name";
    public final static String kThresholdKey = "threshold";
    /**
     * The reentrancy key takes kReentrancyInstanceValue or kReentrancyMethodNameValue.
     */
    public final static String kReentrancyKey = "reentrancy";
    public final static String kReentrancyInstanceValue = "instance";
    public final static String kReentrancyMethodNameValue = "methodname";
    public final static String kNameFormatterKey = "nameformatter";
    public final static String kUseBlameKey = "useblame";
    /**
     * The result filter key takes kResultFilterNormalCompletionValue or
     * kResultFilterThrownExceptionValue, restricting which invocations are counted.
     */
    public final static String kResultFilterKey = "resultfilter";
    public final static String kResultFilterNormalCompletionValue = "normalcompletion";
    public final static String kResultFilterThrownExceptionValue = "thrownexception";
    /**
     * Read by the counter tracers as the integer added per event, defaulting to 0.
     */
    public final static String kDeltaKey = "delta";

    /**
     * Lets the agent check which version of this interface a factory implements.
     */
    int ITracerFactory_getVersion();

    /**
     * Some data collectors want to try to maintain the specific information about a
     * specific instance of an object.  This is distinct from those that are tracking
     * static methods, or those that are tracking sets of information.
     */
    ReentrancyLevel ITracerFactory_getReentrancyLevel();

    /**
     * This method allows a tracer the means of terminating execution of its data
     * collection.  It is called once for every invocation, so the cost / implementation
     * of this method should be minimal.  A tracer must assume that it may be called
     * several times after it returns 'true'; however, it must not turn 'false' on its
     * own again.
     */
    boolean ITracerFactory_isShutoff();

    /**
     * This is called to instantiate an instance or use a previously cached
     * instance of the receiver to execute the associated tracing event.
     */
    ITracer ITracerFactory_allocateTracer(int currentFrameIndex, InvocationData invocationData);

    /**
     * This is called if a previously allocated tracer instance will not be further
     * used.  It is used primarily to allow cleanup of caching associated with an
     * instance/method.
     */
    void ITracerFactory_releaseTracer(int frameIndex, ITracer tracer);

    /**
     * Add an object that will be notified when a dynamic metric format listener is
     * added or possibly removed.
     */
    void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener listener);
}
