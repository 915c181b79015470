package com.dorratra.introscope.agent.bizrecording;

/**
 * Response wrapper that ignores all headers and status codes.
 *
 */
class NullResponseWrapper extends ResponseWrapper {

    /**
     * These overrides discard every header and status change, so the base defaults stay in effect:
     * status 200, message "OK", and an empty header.
     */
    void addHeader(String key, String value) {
        
    }

    void setHeader(String key, String value) {
        
    }

    void setStatusCode(int sc, String msg) {
        
    }

}
