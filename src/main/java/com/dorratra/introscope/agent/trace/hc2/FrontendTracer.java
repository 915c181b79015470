/*
 * Traces a call as a frontend blame point, reported under a "Frontends|" component name with
 * frontend-specific metric types. Classes named in the comma-separated is.frontend.unless
 * parameter are skipped at start, and that choice is remembered on the instance so finish skips
 * too. Start records the element as the last frontend cursor and marks a front boundary on the
 * invocation data; end clears it. When checkfrontend is true, its default, the factory reports
 * itself shut off while VirtualStack reports a front boundary. Downstream errors and stalls are
 * subscribed to.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Set;

public class FrontendTracer extends BlamePointTracer {

  private static final String kIsFrontendUnless = "is.frontend.unless";
  /**
   * Exact class names, one per trimmed comma-separated entry of is.frontend.unless.
   */
  private Set fIsFrontendUnless;
  private static final String kFrontendsCategoryPrefix = "Frontends|";

  /**
   * Set at each start; finishTrace skips when the latest start on this instance was for a
   * skipped class. canCacheTracerInstances returns false, so
   * instances are not cached for reuse.
   */
  private boolean isSkippedClass = false;

  private final boolean fCheck;


  public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    String isFrontendUnless = getParameter(kIsFrontendUnless);

    // true is passed as the default when the parameter is absent.
    fCheck = calculateBooleanParameter("checkfrontend", true);
    fIsFrontendUnless = StringUtils.parseAndTrimListToSet(isFrontendUnless, ",");

  }

  protected Set getClassesToSkip() {
    return fIsFrontendUnless;
  }

  protected void setSkippedClass() {
    isSkippedClass = true;
  }

  protected boolean isSkippedClass() {
    return isSkippedClass;
  }

  protected boolean hasFrontend() {
    return VirtualStack.staticHasFrontBoundary();
  }

  protected String getFrontendNameForComponent(String rootName) {
    // For example, a root name of "Servlets|Shop" becomes "Frontends|Servlets|Shop".
    return kFrontendsCategoryPrefix + rootName;
  }

  protected String getComponentName(InvocationData data) {
    return getFrontendNameForComponent(super.formatParameterizedName(data));
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    // classes listed in is.frontend.unless are not traced as frontends
    Object invocationObject = data.getInvocationObject();
    // With no invocation object the probe's class name is used; otherwise the runtime class, so a
    // subclass is skipped only when its own name is listed, not its parent's.
    String className = (invocationObject == null) ? data.getProbeInformation().getProbeIdentification().getProbeClassName()
        : invocationObject.getClass().getName();
    // Cleared on every start so a skip decided for an earlier call on this instance does not carry
    // over.
    isSkippedClass = false;
    if (getClassesToSkip().contains(className)) {
      isSkippedClass = true;
      return;
    }

    super.ITracer_startTrace(tracerIndex, data);
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // Pairs with the early return in start: a skipped class runs neither the superclass start nor
    // the superclass finish.
    if (isDisabled()) {
      return;
    }
    super.ITracer_finishTrace(tracerIndex, data);
  }

  public boolean ITracerFactory_isShutoff() {
    // With checkfrontend false this always returns false.
    return fCheck && (hasFrontend());
  }

  protected boolean isDisabled() {
    return isSkippedClass;
  }

  protected final boolean hasContextualMetrics() {
    return true;
  }

  protected boolean subscribeToDownstreamErrors() {
    return true;
  }

  public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
    InvocationData data = (InvocationData) elementData;
    // The cursor is set before the superclass start and the boundary after it; on end, the
    // superclass end runs before the boundary is cleared.
    data.setLastFrontendCursor(element);
    super.doOnStartTrace(tracerIndex, elementData, element);
    data.setFrontBoundary(tracerIndex);
  }

  public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
    InvocationData data = (InvocationData) elementData;
    super.doOnEndTrace(tracerIndex, elementData, element);
    data.unsetFrontBoundary(tracerIndex);
  }

  protected boolean subscribeToDownstreamStalls() {
    return true;
  }

  protected AgentMetric[] createTimerMetric(String formattedMetricName) {
    // Each metric factory wraps one metric of a frontend type; the errors and per-interval metrics
    // share the long interval counter type.
    int metricType = MetricTypes.kFrontendIntegerDuration;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
                                                                 "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] { metric };
  }

  protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
    int metricType = MetricTypes.kFrontendLongIntervalCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
                                                                 "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] { metric };
  }

  protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName) {
    int metricType = MetricTypes.kFrontendIntegerFluctuatingCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
                                                                 "Invalid Names:Invalid name given for an integer fluctuating counter metric");
    return new AgentMetric[] { metric };
  }

  protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
    int metricType = MetricTypes.kFrontendLongIntervalCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
                                                                 "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] { metric };
  }

  protected AgentMetric[] createStallsMetric(String formattedMetricName) {
    int metricType = MetricTypes.kFrontendIntegerAggregatingFluctuatingCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
                                                                 "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    return new AgentMetric[] { metric };
  }

  protected int getBlameStatus() {
    return BlameTransactionElement.kFrontend;
  }

  public boolean canCacheTracerInstances() {
    return false;
  }

}
