/*
 * Captures HTTP request and response data for business-transaction recording and delivers it to
 * the matching recording sessions. ITracer_startTrace clears thread-local capture state and, when
 * at least one session exists, builds a BizRecordingDataWrapper from the invocation data into
 * fWrapper. ITracer_finishTrace reads that wrapper, tests each session's address and language
 * filters, and sends one shared component to each matching session through its callback connector.
 * Both calls share fWrapper and the sessions map, so a finish reads whatever the last start on
 * this instance stored.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.common.bizrecording.BizTransactionRecordedComponent;
import com.dorratra.introscope.spec.server.beans.bizrecording.IEMBizRecordingServiceCallback;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.Map;

class BizRecordingServletTracerInstance implements ITracer {
    private final IAgent fAgent;
    private final IModuleFeedbackChannel fFeedback;
    /**
     * Values are BizRecordingSession objects; keys are never read here. An empty map turns both
     * trace calls into no-ops apart from the thread-local reset.
     */
    private final Map fSessions;
    private BizRecordingDataWrapper fWrapper;

    public BizRecordingServletTracerInstance(IAgent agent, Map sessions) {
        fAgent = agent;
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fSessions = sessions;
        fWrapper = null;
    }


    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Make sure that even if we started recording on a previous invocation
        // that happened to be nested, we are sure to start from a clean state.
        BizRecordingDataWrapper.resetThreadLocalData();

        if (fSessions.size() == 0) {
            return;
        }

        // Any failure while capturing is only logged at debug level, so it never propagates out of
        // the tracer.
        try {
            fWrapper = new BizRecordingDataWrapper(data);
        } catch (Throwable e) {
            fFeedback.debug("Failed to start recording in BizRecordingTracer", e);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // Checked again at finish because the map is read separately from start; with no sessions,
        // no matching, sending or logging happens.
        if (fSessions.size() == 0) {
            return;
        }

        BizTransactionRecordedComponent btc = null;
        try {
            BizRecordingDataWrapper wrapper = fWrapper;
            String address = wrapper.getRemoteAddress();
            String language = wrapper.getAcceptLanguage();
            Iterator itr = fSessions.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                BizRecordingSession session = (BizRecordingSession) entry.getValue();
                if (session.matches(address, language)) {
                    // Built lazily on the first matching session and reused for the rest, so two
                    // matching sessions receive the same object. If no session matches, btc stays
                    // null and the summary log below is skipped.
                    if (btc == null) {
                        btc = new BizTransactionRecordedComponent();
                        btc.setName(wrapper.getName());
                        btc.setPathParams(wrapper.getPath());
                        btc.setRecordingDate(wrapper.getRecordingDate());
                        btc.setServerIPAddress(wrapper.getServerAddress());
                        btc.setServerPort(wrapper.getServerPort());
                        btc.setRequestHeader(wrapper.getRequestHeader());
                        btc.setRequestBody(wrapper.getRequestBody());
                        btc.setResponseHeader(wrapper.getResponseHeader());
                        btc.setResponseBody(wrapper.getResponseBody());
                    }
                    // getConnector yields null when the agent has no connection manager or
                    // connected server, or the endpoint is missing; that session then gets nothing
                    // for this request while the loop continues with the others.
                    if (session.getConnector() != null) {
                        IEMBizRecordingServiceCallback callback = (IEMBizRecordingServiceCallback) session.getConnector()
                                .getInterface();
                        callback.recordComponent(session.getSessionId(), btc);
                    }
                } else {
                    // The rejection message is built only when debug is enabled, which avoids
                    // string work on every non-matching request.
                    if (fFeedback.isDebugEnabled()) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("BizRecording component rejected").append("\nAddress=").append(address)
                                .append(" vs ClientIPFilter=").append(session.getClientIpFilter()).append("\nLanguage=")
                                .append(language).append(" vs LanguageFilter=").append(
                                        session.getLanguageFilter()).append('\n');
                        fFeedback.debug(buf.toString());
                    }
                }
            }
            if (btc != null && fFeedback.isDebugEnabled()) {
                StringBuffer buf = new StringBuffer();
                buf.append("BizRecording component recorded").append("\nName=").append(wrapper.getName()).append(
                        "\nPath=").append(wrapper.getPath()).append("\nDate=").append(wrapper.getRecordingDate())
                        .append("\nAddress=").append(wrapper.getServerAddress()).append("\nPort=").append(
                                wrapper.getServerPort()).append("\nRequestHeader=\n").append(
                                wrapper.getRequestHeader()).append("\nRequestBody=").append(wrapper.getRequestBody())
                        .append("\nResponseHeader=\n").append(wrapper.getResponseHeader()).append("\nResponseBody=")
                        .append(wrapper.getResponseBody()).append('\n');
                fFeedback.debug(buf.toString());
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (ConnectionException ce) {
            fFeedback.debug("ConnectionException in BizRecordingTracer", ce);
        } catch (ServiceException se) {
            fFeedback.debug("ServiceException in BizRecordingTracer", se);
        } catch (Throwable e) {
            fFeedback.debug("Failed to record in BizRecordingTracer", e);
        }
    }
}
