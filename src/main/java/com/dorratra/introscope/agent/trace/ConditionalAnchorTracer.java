/*
 * Per-thread anchor registry: start trace adds the callingClass and callingMethod parameters of
 * this probe to the current thread's AnchorMap, and finish trace takes them off again. Entries are
 * counted, so nested or recursive entries into the same anchor keep it present until the outermost
 * one exits. The static existsAnchor lets ConditionalBlamePointTracer ask whether an anchor is
 * active on the current thread. Start and finish must be paired on the same thread for the counts
 * to return to zero.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Anchor tracer: while an anchored method is executing, its "callingClass" and "callingMethod" parameters are
 * recorded in thread local storage. ConditionalBlamePointTracer checks this information and only traces when the
 * matching anchor is present on the current thread.
 */

public class ConditionalAnchorTracer extends ASingleInstanceTracerFactory implements ITracer {
    /**
     * Held as a map value so that an entry can be incremented or decremented in place without
     * being put into the map again.
     */
    private static final class MutableInteger {
        private int i;
        public MutableInteger(int initVal) {
            i = initVal;
        }
        public void inc() {
            i++;
        }
        public void dec() {
            i--;
        }
        public int getValue() {
            return i;
        }
        public void clear() {
            i = 0;
        }
    }
    
    /**
     * Two-level map from calling class to calling method to the number of active entries; both
     * levels are WeakHashMaps keyed by the parameter strings.
     */
    private static final class AnchorMap {
        final Map classMap = new WeakHashMap();
        protected void addCallingClassMethod(String callingClassParameter, String callingMethodParameter) {
            Map methodMap = (Map)classMap.get(callingClassParameter);
            // The inner map is created on the first anchor for a class and is removed again once
            // it is empty.
            if (methodMap == null) {
                methodMap = new WeakHashMap();
                classMap.put(callingClassParameter, methodMap);
                
            }
            MutableInteger numberOfCallingMethodsInStack = (MutableInteger)methodMap.get(callingMethodParameter);
            // The first entry for a pair starts at 1 and later nested entries add to it; for
            // example, a recursive anchor two levels deep holds 2.
            if (numberOfCallingMethodsInStack == null) {
                numberOfCallingMethodsInStack = new MutableInteger(1);
                methodMap.put(callingMethodParameter, numberOfCallingMethodsInStack);
            } else {
                numberOfCallingMethodsInStack.inc();
            }
        }
        
        protected void removeCallingClassMethod(String callingClassParameter, String callingMethodParameter) {
            // The assertion expects the pair to have been added before; if the entry is absent,
            // the method then returns without changing anything.
            Assertion.wilyAssert(classMap.containsKey(callingClassParameter));
            Map methodMap = (Map)classMap.get(callingClassParameter);
            if (methodMap == null) {
                return;
            }
            Assertion.wilyAssert(methodMap.containsKey(callingMethodParameter));
            MutableInteger counter = (MutableInteger)methodMap.get(callingMethodParameter);
            if (counter == null) {
                return;
            }
            // For example, a count of 2 drops to 1 on the first finish and the anchor stays
            // present; the second finish reaches 0 and removes the method entry, and the class
            // entry too when no other method remains.
            counter.dec();
            if (counter.getValue() == 0) {
                methodMap.remove(callingMethodParameter);
                if (methodMap.size() == 0) {
                    classMap.remove(callingClassParameter);
                }
            }
        }

        /**
         * Only presence is checked; any stored count is at least 1 because entries are removed
         * when they reach zero.
         */
        protected boolean existAnchor(String callingClassParameter, String callingMethodParameter) {
            Map methodMap = (Map)classMap.get(callingClassParameter);
            if (methodMap == null) {
                return false;
            }
            MutableInteger numberOfCallingMethodsInStack = (MutableInteger)methodMap.get(callingMethodParameter);
            if (numberOfCallingMethodsInStack == null) {
                return false;
            }
            return true;
        }
        
    }
    
    /**
     * Each thread gets its own AnchorMap, created lazily on first access, so no locking is needed
     * and anchors on one thread are never seen from another.
     */
    private static ThreadLocal fMethodClassAnchors = new ThreadLocal() {
        protected Object initialValue() {
            AnchorMap result = new AnchorMap();
            return result;
        }
    };
    
    
    /**
     * @param agent
     * @param parameters
     * @param probeName
     * @param sampleTracedObject
     */
    public ConditionalAnchorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject) {
        super(agent, parameters, probeName, sampleTracedObject);
    }

    /**
     * Execute finish trace; the anchored method is exiting, so remove the calling class and calling method info
     * from the anchor map.
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, InvocationData)
     */
    public void ITracer_finishTrace(int fullTraceCount, InvocationData data) {
                   
        // Uses the same parameter names as start trace so that the pair matches the entry added
        // there.
        String callingClassParameter = getParameter("callingClass");    
        String callingMethodParameter = getParameter("callingMethod");
        AnchorMap map = getMap();
        map.removeCallingClassMethod(callingClassParameter, callingMethodParameter);
    }

    private static AnchorMap getMap() {
        Object result = fMethodClassAnchors.get();
        return (AnchorMap)result;
    }
    
    /**
     * Execute start trace; the anchored method is entered, so add the calling class and calling method info to the anchor map.
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, InvocationData)
     */
    public void ITracer_startTrace(int fullTraceCount, InvocationData data) {
        String callingClassParameter = getParameter("callingClass");    
        String callingMethodParameter = getParameter("callingMethod");
        AnchorMap map = getMap();
        
        map.addCallingClassMethod(callingClassParameter, callingMethodParameter);
    }

    
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
     */
    public boolean ITracerFactory_isShutoff() {
        // Always false: this tracer never shuts itself off.
        return false;
    }

    /**
     * Static so that other tracers can query the registry without an instance; the answer covers
     * only the calling thread.
     */
    public static boolean existsAnchor(String className, String method) {
        AnchorMap anchors = getMap();
        return anchors.existAnchor(className, method);
    }
    
}
