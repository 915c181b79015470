/*
 * Turns HTTP error codes passed to a traced call into agent error reports. When the call finishes,
 * its first argument, if an Integer of 400 or more, becomes an error message. The component's
 * per-interval errors counter, kept in the shared transaction structure, is then raised. If the
 * error qualifies for the current transaction, the element on top of the virtual stack gets its
 * error metric raised, an error snapshot is sent, and its transactions are decorated with the
 * message. Nothing happens at start.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class HTTPErrorCodeReporter extends com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory {

  public static final int FirstRealHttpError = 400;

  protected final WilyTransactionStructure fStructure;
  protected final IModuleFeedbackChannel logger;

  public HTTPErrorCodeReporter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    fStructure = WilyTransactionStructure.getInstance();
    logger = agent.IAgent_getModuleFeedback();
  }

  public final void ITracer_startTrace(int tracerIndex, InvocationData data) {}

  private String buildErrorMessage(InvocationData data) {
    if (!data.hasInvocationParametersAvailable()) {
      return null;
    }
    if (data.getInvocationParameterCount() == 0) {
      return null;
    }
    Object firstParam = data.getInvocationParameterAsObject(0);
    if (!(firstParam instanceof Integer)) {
      return null;
    }
    Integer httpErrorCode = (Integer) firstParam;
    if (httpErrorCode.intValue() < FirstRealHttpError) {
      return null;
    }

    // Example: arguments (404, "Not Found") give "HTTP Error Code: 404: Not Found"; a null second
    // argument leaves "HTTP Error Code: 404"; a code of 302 or a non-Integer first argument gives
    // null.
    StringBuffer answer = new StringBuffer("HTTP Error Code: ");
    answer.append(httpErrorCode.toString());
    if (data.getInvocationParameterCount() >= 2) {
      Object message = data.getInvocationParameterAsObject(1);
      if (message != null) {
        answer.append(": ");
        answer.append(message.toString());
      }
    }

    return InvocationData.limitSize(answer.toString());
  }


  public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    String errorMessage = buildErrorMessage(data);
    if (errorMessage == null) {
      return;
    }

    logger.debug("HTTPErrorCodeReporter::Got error message as:" + errorMessage);

    // increase the per-interval error metric of this component inline
    AgentMetric errorMetric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), getErrorsMetricName(getFormattedName()),
                                                                      MetricTypes.kLongIntervalCounter,
                                                                      "Invalid Names:Invalid name given for a long interval counter metric");

    // A counter repository is built up front; the code treats a non-null return as the one already
    // registered for this metric and uses it, otherwise the new one it just offered.
    IRepository newError = new SharedDataStructure4(CountMetricGathererWrapper.getFactory(true));
    IRepository prevError = fStructure.putIntoGlobalGathererIfAbsent(errorMetric, newError);

    data.getWallClockStartTime();
    long endTime = data.getWallClockFinishTime();
    int hashCode = data.hashCode();

    // Either way exactly one repository receives the increase.
    if (prevError != null) {
      prevError.update(BlamePointTracer.getIncreaser(), 0, endTime, hashCode);
    } else {
      newError.update(BlamePointTracer.getIncreaser(), 0, endTime, hashCode);
    }

    // report the error against the element on top of the stack
    IStackElement topElement = VirtualStack.peek();
    if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), /* throwable */null, /* message */errorMessage)) {
      // With no element on the stack, a qualified error goes no further than the counter raised
      // above.
      if (topElement != null) {
        ErrorFeature.incrementErrorMetric(topElement);
        ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(data, errorMessage, getAgent(), topElement);
        ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errorMessage, topElement);
      }
    }
  }

  protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return null;
  }

  protected String getErrorsMetricName(String component) {
    // For a component "Shop" the name is "Shop:Errors Per Interval".
    return component + ":" + "Errors Per Interval";
  }

}
