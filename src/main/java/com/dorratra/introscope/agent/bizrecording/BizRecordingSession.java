package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.util.Glob;
import com.dorratra.util.StringUtils;

/**
 * Encapsulates all parameters related to one user recording session.
 *
 * The matches() method decides wether a particular HTTP request is part
 * of this recording session and hence should be included in the results.
 * It uses the client IP address and language parameters (from the particular
 * request) and the filter strings (client IP filter and language filter)
 * from the recording session.
 *
 * Two matching policies are supported:
 *
 * - The TIM defined policy (matches_internal()). This matches records, if any of
 *   the two criteria matches.
 *
 * - The original 9.0 beta policy (matches_90Beta()). This
 *   requires the IP address to match AND the language filed
 *   to contain at least one of the specified language codes.
 */
class BizRecordingSession {

    /**
     * The parent agent.
     */
    private final IAgent fAgent;

    /**
     * The session ID for this recording session.
     */
    private final String fSessionId;

    /**
     * The client IP filter used in this recording session. It is compared
     * exactly against the client address.
     */
    private final String fIpFilter;

    /**
     * Comma separated list of the language filters that describe the
     * language(s) used in this recording session. We use globs so that
     * 'en*' matched any english variant.
     */
    private final String fLanguageFilter;

    /**
     * Agent property that chooses the matching policy. It defaults to true, which selects the TIM
     * compatible policy.
     */
    private  static final String kTimCompatibilityKey =
        "introscope.agent.bizRecording.timCompatible";

    private final boolean fUSeTimCompatibleMatching;

    /**
     * fLanguageGlobs holds one glob per trimmed comma-separated entry and is used by the 9.0 beta
     * policy. fLanguageGlob is built from the whole unsplit filter string and is used by the TIM
     * policy, so there a comma list only matches if the glob itself accepts the literal string.
     */
    private final Glob[] fLanguageGlobs;
    private final Glob fLanguageGlob;

    /**
     * The (agent-side) time at which this session was created.
     */
    private final long fCreationTime;

    /**
     * The timeout of the session in milliseconds.
     */
    private final long fTimeout;

    /**
     * The callback object in which the matching recorded comopnents will be
     * bundled.
     */
    private final EMBizRecordingCallbackWrapper fCallback;

    /**
     * The callback connector to deliver the results to the server through
     * fCallback.
     */
    private CallbackConnector fConnector =  null;

    /**
     * Create a new session description, witht the specified data
     *
     * @param sessionId is the session ID for this recording session
     * @param ipFilter the client IP filter for this recording session
     * @param languageFilter the (comma separated list of) language filters
     *        for this recording session
     * @param timeout the timeout (in milliseconds) for this recording session
     * @param callback the callback object in which to bundle the matching
     *        components
     */
    public BizRecordingSession (
            IAgent agent,
            String sessionId,
            String ipFilter,
            String languageFilter,
            long timeout,
            EMBizRecordingCallbackWrapper callback) {
        fAgent = agent;
        fSessionId = sessionId;
        fIpFilter = ipFilter;
        fLanguageFilter = languageFilter;
        
        // Whether to use the TIM defined matching policy or not.
        fUSeTimCompatibleMatching = agent.IAgent_getIndexedProperties().getBooleanProperty(kTimCompatibilityKey, true);

        
        // Create the language matching globs
        String []globStrings =
            StringUtils.parseAndTrimList(languageFilter, ",", true);
        // For example, "en*, de" becomes the globs "en*" and "de". An empty filter gives no globs,
        // so matches_90Beta then never matches.
        Glob []globs = new Glob[globStrings.length];
        for (int gn = 0; gn < globStrings.length; gn++) {
            globs[gn] = new Glob(globStrings[gn]);
        }
        fLanguageGlobs = globs;
        fLanguageGlob = new Glob(languageFilter);
        fCreationTime = System.currentTimeMillis();
        fTimeout = timeout;
        fCallback = callback;
    }

    /**
     * @return the recording session Id.
     */
    public String getSessionId() {
        return fSessionId;
    }

    /**
     * @return the client IP filter for this session.
     */
    public String getClientIpFilter() {
        return fIpFilter;
    }

    /**
     * @return the language filter for this session.
     */
    public String getLanguageFilter() {
        return fLanguageFilter;
    }

    /**
     * @return the timeout (in milliseconds) for this session.
     */
    public long getTimeout() {
        return fTimeout;
    }

    /**
     * @return the time of creation (system time, when this
     *         session was created in the agent).
     */
    public long getCreationTime() {
        return fCreationTime;
    }

    /**
     * @return the wrapped callback object.
     */
    public Callback getCallback() {
        return fCallback;
    }

    /**
     * @return the callback connector to connect fCallback.
     */
    public CallbackConnector getConnector() {

        // The connector is created lazily and then cached. While the agent has no connection
        // manager or connected server it stays null, and each call tries again.
        if (fConnector == null) {
            try {
	           IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();
	           if (connectionManager != null) {
	               ConnectedServer server = connectionManager.getConnectedServer(); 
	               if (server != null) {
	                   // The callback interface class is looked up once and stored in the shared
	                   // static field. Concurrent first calls may each look it up, but they all
	                   // get the same class.
	                   fConnector = new CallbackConnector(
	                        server.getPostOffice(),
	                        fCallback,
	                        iEMBizRecordingServiceCallbackClass != null ? iEMBizRecordingServiceCallbackClass : (iEMBizRecordingServiceCallbackClass = classForName("com.dorratra.introscope.spec.server.beans.bizrecording.IEMBizRecordingServiceCallback")));
	               }
	           }
            } catch (EndpointNotFoundException epnfe) {
                // There is no such endpoint in the server (yet); the connector
                // stays unset and is tried again on the next call.
            }
        }
        return fConnector;
    }

    /**
     * @return true if this session is meant to receive components from the
     *         specified remote address and in the speficied language. Works
     *         the 9.0beta way.
     *
     * Checks wether the remoteAddress equals to the specified ip filter,
     * and the language code(s) contains at least one of the specified
     * language codes.
     */
    private boolean matches_90Beta(String remoteAddress, String language) {
        // Under this policy the address must equal the IP filter exactly and the language must be
        // present. A null address or language never matches.
        if (remoteAddress == null || !fIpFilter.equals(remoteAddress)) {
            return false;
        } else {
            if (language == null) {
                return false;
            }
            // Any of the language globs may match.
            for (int gn = 0; gn < fLanguageGlobs.length; gn++) {
                if (fLanguageGlobs[gn].matches(language)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return true if this session is meant to receive components from the
     *         specified remote address and in the speficied language. Works
     *         the TIm compatible way.
     *
     */
    private boolean matches_internal(String remoteAddress, String language) {
        // Under the TIM policy a match on either the address or the language is enough. An empty
        // or null language matches only through the address.
        if (remoteAddress != null &&
                fIpFilter != null &&
                fIpFilter.equals(remoteAddress)) {
            return true;
        }
        if ((language != null) &&
                ((language.length() > 0) &&
                 (fLanguageGlob != null) &&
                 fLanguageGlob.matches(language))) {
            return true;
        }
        return false;
    }
    /**
     * @return true if this session is meant to receive components from the
     *         specified remote address and in the speficied language
     *
     * Uses the TIM compatible policy (address or language matches) when
     * enabled, otherwise the 9.0 beta policy (address and language match).
     */
    public boolean matches(String remoteAddress, String language) {
        if (fUSeTimCompatibleMatching) {
            return matches_internal(remoteAddress, language);
        } else {
            return matches_90Beta(remoteAddress, language);
        }
    }
    
    /**
     * Static cache filled by getConnector() on first use; null until then.
     */
    static Class iEMBizRecordingServiceCallbackClass;
    
    /**
     * Returns the class for the specified name, turning a missing class
     * into a NoClassDefFoundError.
     */
    static Class classForName(String s) {
        try {
            // A missing class is rethrown as NoClassDefFoundError, which callers do not have to
            // declare. The original exception is kept as the cause.
            return Class.forName(s);
        } catch  (ClassNotFoundException fe) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(fe);
            throw error;
        }
    }
}
