/*
 * A blame transaction element that adds a faults repository and a fault subscriber to the error
 * and stall handling it inherits. Each constructor passes the key, names, links to parent,
 * previous and start elements, the metric map and the timer, per-interval, concurrency, errors and
 * stalls repositories to the superclass, then keeps the faults repository itself. The subscriber
 * is an anonymous object that reports whether downstream faults are subscribed to and returns this
 * element's faults repository. Code holding only the subscriber therefore reaches the same
 * repository as getFaultsRepository.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

public class FaultedBlameTransactionElement extends WilyTransactionElement {

  /**
   * Never handed to the superclass; it is reachable only through getFaultsRepository and the
   * subscriber.
   */
  final IRepository fFaultsDataStructure;
  /**
   * Built once per element in the constructor, so getFaultSubscriber returns the same object each
   * time.
   */
  final IFaultSubscriber fFaultSubscriber;

  public IRepository getFaultsRepository() {
    return fFaultsDataStructure;
  }

  public FaultedBlameTransactionElement(Object key,
                                        String componentName,
                                        int blameStatus,
                                        boolean isStartTrace,
                                        ITransactionElement parent,
                                        IBlameTransactionElement previous,
                                        IBlameTransactionElement start,
                                        Map agentMetrics,
                                        IRepository timerDataStructure,
                                        IRepository perIntervalDataStructure,
                                        IRepository concurrentInvocationDataStructure,
                                        IRepository errorsDataStructure,
                                        IRepository stallsDataStructure,
                                        IRepository faultsDataStructure,
                                        ProbeInformation info) {
    // Delegates with all three subscription flags false, so an element built this way subscribes
    // to no downstream errors, stalls or faults, and it takes the path without a filter enabler
    // bit.
    this(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics,
         timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorsDataStructure, stallsDataStructure,
         faultsDataStructure, info, false, false, false);
  }

  public FaultedBlameTransactionElement(Object key,
                                        String componentName,
                                        int blameStatus,
                                        boolean isStartTrace,
                                        ITransactionElement parent,
                                        IBlameTransactionElement previous,
                                        IBlameTransactionElement start,
                                        Map agentMetrics,
                                        IRepository timerDataStructure,
                                        IRepository perIntervalDataStructure,
                                        IRepository concurrentInvocationDataStructure,
                                        IRepository errorsDataStructure,
                                        IRepository stallsDataStructure,
                                        IRepository faultsDataStructure,
                                        ProbeInformation info,
                                        boolean subscribeToDownstreamErrors,
                                        boolean subscribeToDownstreamStalls,
                                        boolean isSubscribedForDownstreamFaults,
                                        long filterEnablerBit) {
    // Same as the constructor below except that filterEnablerBit is passed on to the superclass.
    super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics,
          timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorsDataStructure, stallsDataStructure,
          info, subscribeToDownstreamErrors, subscribeToDownstreamStalls, filterEnablerBit);
    // Assigned before the subscriber is created; the subscriber reads this field on each call, so
    // both accessors return the same repository.
    fFaultsDataStructure = faultsDataStructure;
    fFaultSubscriber = new IFaultSubscriber() {
      public boolean subscribeToDownstreamFaults() {
        // Returns the constructor argument captured when the element was built, so the answer is
        // fixed for the element's life.
        return isSubscribedForDownstreamFaults;
      }

      public IRepository getLocalFaultRepository() {
        return fFaultsDataStructure;
      }
    };

  }

  
  public FaultedBlameTransactionElement(Object key,
                                        String componentName,
                                        int blameStatus,
                                        boolean isStartTrace,
                                        ITransactionElement parent,
                                        IBlameTransactionElement previous,
                                        IBlameTransactionElement start,
                                        Map agentMetrics,
                                        IRepository timerDataStructure,
                                        IRepository perIntervalDataStructure,
                                        IRepository concurrentInvocationDataStructure,
                                        IRepository errorsDataStructure,
                                        IRepository stallsDataStructure,
                                        IRepository faultsDataStructure,
                                        ProbeInformation info,
                                        boolean subscribeToDownstreamErrors,
                                        boolean subscribeToDownstreamStalls,
                                        boolean isSubscribedForDownstreamFaults) {
    // The superclass gets both downstream flags but no filter enabler bit; the fault flag is held
    // only by the subscriber.
    super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics,
          timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorsDataStructure, stallsDataStructure,
          info, subscribeToDownstreamErrors, subscribeToDownstreamStalls);
    fFaultsDataStructure = faultsDataStructure;
    fFaultSubscriber = new IFaultSubscriber() {
      public boolean subscribeToDownstreamFaults() {
        return isSubscribedForDownstreamFaults;
      }

      public IRepository getLocalFaultRepository() {
        return fFaultsDataStructure;
      }
    };

  }

  public IFaultSubscriber getFaultSubscriber() {
    return fFaultSubscriber;
  }
}
