package com.dorratra.introscope.agent.trace;

/**
 * 
 * Enumeration for the level of reentrancy assumed by an ITracerFactory probe tracer.
 *
 */
public final class ReentrancyLevel {
    
    /**
     * Reentrancy semantics for a tracer that should be invoked every time an ITracer
     * is invoked, even across nested invocations within a thread
     */
    public static final ReentrancyLevel kNone = new ReentrancyLevel();
    
    /**
     * Reentrancy semantics for a tracer that should be shut down while an instance
     * of this type of method invocation is active in the current thread
     */
    public static final ReentrancyLevel kInstance = new ReentrancyLevel();
    
    /**
     * Reentrancy semantics for a tracer that should be shut down while an
     * invocation of a method with the given name is active somewhere in the current 
     * thread. Something with this semantics is NOT reentrant for EVERYONE using the
     * virtual machine, and should be used for debugging purposes only!!!
     */
    public static final ReentrancyLevel kMethodName = new ReentrancyLevel();
    
    /**
     * Private so the three constants are the only instances and can be compared with ==.
     */
    private ReentrancyLevel() {}
        
}
