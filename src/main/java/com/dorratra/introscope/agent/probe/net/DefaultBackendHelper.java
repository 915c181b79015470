/*
 * Decides, for a traced network call, whether it becomes a metered default backend of the current
 * blame frame, and supplies the resulting SocketTransactionElement to
 * WilyTransactionStructure.submitNextCursor. setAgent must run first: it reads the legacy-mode
 * property and fetches the structure that the submit methods use. Start and end of trace go
 * through the same decision. If the current cursor is a blame element that passes the
 * mode-specific checks, an element with response-time, per-interval, stall and error metrics is
 * built, counted and either marked for the application map or flagged on the invocation data;
 * otherwise a placeholder element is returned.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.AbstractTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultBackendHelper implements ITransactionElementProvider {

  private static final DefaultBackendHelper kInstance = new DefaultBackendHelper();
  private volatile IAgent fAgent;
  /**
   * Static but written by setAgent on the shared instance; true selects the legacy checks in
   * checkConditionsForDefaultBackend.
   */
  private static volatile boolean fOldMode;
  /**
   * Null until setAgent runs, so the submit methods need setAgent to have been called first.
   */
  private volatile WilyTransactionStructure structure;

  private static final String kStallAttr = "Stall Count";
  private static final String kResponseTimeAttr = "Average Response Time (ms)";
  private static final String kPerIntervalAttr = "Responses Per Interval";
  private static final String kErrorsAttr = "Errors Per Interval";
  private static final String kAttributeSeparationString = ":";

  public static DefaultBackendHelper getInstance() {
    return kInstance;
  }

  public void setAgent(IAgent agent) {
    fAgent = agent;
    // With no agent the legacy mode is off; otherwise the property defaults to false.
    fOldMode = fAgent == null ? false : fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.configuration.defaultbackends.legacy", false);
    structure = WilyTransactionStructure.getInstance();
  }

  /**
   * Passes tracer index 0 and null data, so the legacy start-cursor comparison is skipped and
   * nothing is marked or flagged on invocation data.
   */
  public ITransactionElement getElement(Object key, ITransactionElement ancestor) {
    return getElementOnStartTrace(key, 0, null, ancestor);
  }

  /**
   * End of trace repeats the start-of-trace decision with the same arguments.
   */
  public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement element) {
    return getElementOnStartTrace(key, tracerIndex, data, element);
  }

  public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement currentCursor) {
    // These public entry points always turn app-map marking on; only the start and end methods of
    // the anonymous provider in submitNextDefaultBackendCursor can pass false.
    return getElementOnStartTrace(true, key, tracerIndex, data, currentCursor);
  }

  private ITransactionElement getElementOnEndTrace(boolean doAlsoAppMap, Object key, int tracerIndex, IStackElement data, ITransactionElement currentCursor) {
    return getElementOnStartTrace(doAlsoAppMap, key, tracerIndex, data, currentCursor);
  }

  private ITransactionElement getElementOnStartTrace(boolean alsoDoAppMap, Object key, int tracerIndex, IStackElement data, ITransactionElement currentCursor) {
    SocketTransactionElement result = null;
    // Only a blame element can own a default backend; any other cursor gets a placeholder element.
    if (currentCursor instanceof IBlameTransactionElement) {
      IBlameTransactionElement blameParent = (IBlameTransactionElement) currentCursor;
      // The frontend element drives the legacy check, the cached backend name drives the
      // default-mode check, and the cached frontend name supplies the metric prefix when no
      // frontend element is found.
      IBlameTransactionElement currentFrontend = BackendTracer.getFrontendElementForCalledBackendMetrics(blameParent);
      VirtualStack.TransactionCache cache = VirtualStack.getTransactionCache();
      String currentOldModeFrontend = cache.getFrontend();
      String currentOldModeBackend = cache.getBackend();
      if (checkConditionsForDefaultBackend(blameParent, currentFrontend, currentOldModeFrontend, currentOldModeBackend, tracerIndex, data)) {
        result = createSocketCursor(blameParent, key.toString(), currentFrontend, currentOldModeFrontend);
        // Counting happens only for real default backends; placeholder elements skip checkCount.
        AbstractTransactionElement.checkCount(this, key, tracerIndex, data, result);
        // Stack elements that are not InvocationData get neither app-map marking nor the
        // new-cursor flag.
        if (data instanceof InvocationData) {
          if (alsoDoAppMap) {
            // String.replace removes every occurrence, so "Backends|X" becomes "X" for the map
            // name.
            String socketName = key.toString().replace("Backends|", "");
            ManagedSocketMapHelper.markForAppMapIfEnabled(socketName, (InvocationData) data, -1);
          } // app map
          else {
            ((InvocationData) data).setHasNewCursor();
          } // backend
        }
      } // backend and frontend conditions check
      else {
        result = createDummySocketCursor(currentCursor, key.toString());
      }
    } // blame
    else {
      result = createDummySocketCursor(currentCursor, key.toString());
    }
    return result;
  }

  private boolean checkConditionsForDefaultBackend(IBlameTransactionElement candidateForDefaultBackend, IBlameTransactionElement currentFrontend, String currentOldModeFrontend, String currentOldModeBackend, int tracerIndex, IStackElement data) {
    // Legacy mode: the candidate must not be a backend, a frontend element must exist, and that
    // frontend must differ from the candidate and, compared by identity, from each of the data's
    // start cursors. For example, if the frontend is the blame parent itself, the call gets a
    // placeholder.
    if (fOldMode) {
      boolean result = (candidateForDefaultBackend.isBackend() == false) && (currentFrontend != null) && (currentFrontend != candidateForDefaultBackend);
      if (result && data != null) {
        // Null data has no start cursors, so there is nothing to compare against.
        Iterator i = data.getStartCursorsIterator();
        while (i.hasNext()) {
          Object startCursor = i.next();
          if (startCursor == currentFrontend) {
            return false;
          }
        }
      } // result
      return result;
    } //oldMode
    else {
      // Default mode ignores the frontend element and accepts the candidate unless it is a backend
      // or the transaction cache already names a backend.
      return (candidateForDefaultBackend.isBackend() == false) && (currentOldModeBackend == null);
    }//newMode
  }

  /**
   * Uses the two-argument constructor, with no metric map.
   */
  private SocketTransactionElement createDummySocketCursor(ITransactionElement blameParent, String key) {
    return new SocketTransactionElement(key, blameParent);
  }

  private SocketTransactionElement createSocketCursor(IBlameTransactionElement blameParent, String metricName, IBlameTransactionElement currentFrontend, String currentOldModeFrontend) {
    Map metrics = new HashMap(4);
    // no frontend known in either mode: element without metrics
    if (currentFrontend == null && (currentFrontend != null || currentOldModeFrontend == null)) {
      // The test reduces to both the frontend element and the cached frontend name being null; the
      // element then gets an empty map and null repositories.
      return new SocketTransactionElement(metricName, blameParent, null, metrics, null, null);
    }
    // The frontend element's blame name wins over the cached name; that element must be a
    // WilyTransactionElement or the cast throws ClassCastException.
    String calledPrefix = BackendTracer.getCalledPrefix((currentFrontend != null) ? ((WilyTransactionElement) currentFrontend).getBlameName() : currentOldModeFrontend);

    // Example: metric name "Backends|X" yields "Backends|X:Average Response Time (ms)", registered
    // once as is and once behind the called prefix.
    AgentMetric[] timerMetric = createTimerMetric(calledPrefix, metricName + kAttributeSeparationString + kResponseTimeAttr);
    IRepository timerSds = BlamePointTracer.getAverageMetricRepository();
    // The map is keyed by repository, so each metric pair is filed under the repository that
    // receives it.
    metrics.put(timerSds, timerMetric);

    AgentMetric[] perIntervalMetric = createPerIntervalMetric(calledPrefix, metricName + kAttributeSeparationString + kPerIntervalAttr);
    IRepository perIntervalSds = BlamePointTracer.getCountQueuedRepository(true);
    metrics.put(perIntervalSds, perIntervalMetric);

    AgentMetric[] stallMetric = createStallsMetric(calledPrefix, metricName + kAttributeSeparationString + kStallAttr);
    IRepository stallSds = BlamePointTracer.getCountImmediateRepository(false);
    metrics.put(stallSds, stallMetric);

    AgentMetric[] errorMetric = createErrorsMetric(calledPrefix, metricName + kAttributeSeparationString + kErrorsAttr);
    IRepository errorSds = BlamePointTracer.getCountQueuedRepository(true);
    metrics.put(errorSds, errorMetric);

    // The timer and per-interval repositories are also passed on their own, apart from the map.
    return new SocketTransactionElement(metricName, blameParent, currentFrontend, metrics, timerSds, perIntervalSds);
  }

  /**
   * Each create method returns a two-element array: index 0 under the plain name and index 1 under
   * the prefixed name, both of the given metric type and obtained through the agent held by
   * WilyTransactionStructure.
   */
  protected AgentMetric[] createTimerMetric(String prefix, String formattedMetricName) {
    int metricType = MetricTypes.kBackendIntegerDuration;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    AgentMetric cbmetric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), prefix + formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");

    return new AgentMetric[]{metric, cbmetric};
  }

  protected AgentMetric[] createPerIntervalMetric(String prefix, String formattedMetricName) {
    // Per-interval and error metrics share the long interval counter type.
    int metricType = MetricTypes.kBackendLongIntervalCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    AgentMetric cbmetric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), prefix + formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");

    return new AgentMetric[]{metric, cbmetric};
  }

  protected AgentMetric[] createErrorsMetric(String prefix, String formattedMetricName) {
    int metricType = MetricTypes.kBackendLongIntervalCounter;

    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    AgentMetric cbmetric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), prefix + formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");

    return new AgentMetric[]{metric, cbmetric};
  }

  protected AgentMetric[] createStallsMetric(String prefix, String formattedMetricName) {
    // Stalls use an aggregating fluctuating counter, unlike the other three.
    int metricType = MetricTypes.kBackendIntegerAggregatingFluctuatingCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    AgentMetric cbmetric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(), prefix + formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");

    return new AgentMetric[]{metric, cbmetric};
  }

  public SocketTransactionElement submitNextDefaultBackendCursor(Object key, LazyMetricNameProvider provider, ITransactionElement currentCursor, IStackElement currentData) {
    // Defaults to no application-map marking.
    return submitNextDefaultBackendCursor(key, provider, currentCursor, currentData, false);
  }

  public SocketTransactionElement submitNextDefaultBackendCursor(Object key, final LazyMetricNameProvider provider, ITransactionElement currentCursor, IStackElement currentData, final boolean alsoDoAppMap) {
    // The anonymous provider asks the LazyMetricNameProvider for the metric name from each call's
    // stack data, so the key given to submitNextCursor is not used as the name at start or end of
    // trace; getElement still uses the key and the public path with app-map marking on.
    return (SocketTransactionElement) structure.submitNextCursor(key, currentCursor, currentData, new ITransactionElementProvider() {

      public ITransactionElement getElement(Object key, ITransactionElement ancestor) {
        return DefaultBackendHelper.getInstance().getElement(key, ancestor);
      }

      public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement currentCursor) {
        return DefaultBackendHelper.getInstance().getElementOnStartTrace(alsoDoAppMap, provider.getMetricName(data), tracerIndex, data, currentCursor);
      }

      public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement currentCursor) {
        return DefaultBackendHelper.getInstance().getElementOnEndTrace(alsoDoAppMap, provider.getMetricName(data), tracerIndex, data, currentCursor);
      }
    });
  }

  /**
   * Uses this helper as provider, so the key itself names the metric and app-map marking is on.
   */
  public SocketTransactionElement submitNextDefaultBackendCursor(Object key, ITransactionElement currentCursor, IStackElement currentData) {
    return (SocketTransactionElement) structure.submitNextCursor(key, currentCursor, currentData, this);
  }
}
