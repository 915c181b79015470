package com.dorratra.introscope.agent.bizrecording;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class for collecting information from HttpResponse objects.
 *
 */
class ResponseWrapper {
    /**
     * Reason phrases for the status codes that have one. Codes not in the table fall back to
     * kUnknownMessage in setStatusCode.
     */
    private static final HashMap kDefaultMessages;
    static {
        kDefaultMessages = new HashMap();
        // 1xx
        kDefaultMessages.put(new Integer(100), "Continue");
        kDefaultMessages.put(new Integer(101), "Switching Protocols");

        // 2xx
        kDefaultMessages.put(new Integer(200), "OK");
        kDefaultMessages.put(new Integer(201), "Created");
        kDefaultMessages.put(new Integer(202), "Accepted");
        kDefaultMessages.put(new Integer(203), "Non-Authoritative Information");
        kDefaultMessages.put(new Integer(204), "No Content");
        kDefaultMessages.put(new Integer(205), "Reset Content");
        kDefaultMessages.put(new Integer(206), "Partial Content");

        // 3xx
        kDefaultMessages.put(new Integer(300), "Multiple Choices");
        kDefaultMessages.put(new Integer(301), "Moved Permanently");
        kDefaultMessages.put(new Integer(302), "Found");
        kDefaultMessages.put(new Integer(303), "See Other");
        kDefaultMessages.put(new Integer(304), "Not Modified");
        kDefaultMessages.put(new Integer(305), "Use Proxy");
        kDefaultMessages.put(new Integer(307), "Temporary Redirect");

        // 4xx
        kDefaultMessages.put(new Integer(400), "Bad Request");
        kDefaultMessages.put(new Integer(401), "Unauthorized");
        kDefaultMessages.put(new Integer(402), "Payment Required");
        kDefaultMessages.put(new Integer(403), "Forbidden");
        kDefaultMessages.put(new Integer(404), "Not Found");
        kDefaultMessages.put(new Integer(405), "Method Not Allowed");
        kDefaultMessages.put(new Integer(406), "Not Acceptable");
        kDefaultMessages.put(new Integer(407), "Proxy Authentication Required");
        kDefaultMessages.put(new Integer(408), "Request Time-out");
        kDefaultMessages.put(new Integer(409), "Conflict");
        kDefaultMessages.put(new Integer(410), "Gone");
        kDefaultMessages.put(new Integer(411), "Length Required");
        kDefaultMessages.put(new Integer(412), "Precondition Failed");
        kDefaultMessages.put(new Integer(413), "Request Entity Too Large");
        kDefaultMessages.put(new Integer(414), "Request-URI Too Large");
        kDefaultMessages.put(new Integer(415), "Unsupported Media Type");
        kDefaultMessages.put(new Integer(416), "Requested range not satisfiable");
        kDefaultMessages.put(new Integer(417), "Expectation Failed");

        // 5xx
        kDefaultMessages.put(new Integer(500), "Internal Server Error");
        kDefaultMessages.put(new Integer(501), "Not Implemented");
        kDefaultMessages.put(new Integer(502), "Bad Gateway");
        kDefaultMessages.put(new Integer(503), "Service Unavailable");
        kDefaultMessages.put(new Integer(504), "Gateway Time-out");
        kDefaultMessages.put(new Integer(505), "HTTP Version not supported");
    }

    /**
     * Fields for storing data
     */
    private static final int kDefaultStatusCode = 200;
    private static final String kUnknownMessage = "Unknown";
    private static final String kDefaultContentType = null;

    /**
     * fStatusCode and fMessage are set together only through setStatusCode, so fMessage is never
     * null.
     */
    private int fStatusCode;
    private String fMessage;
    private String fContentType;
    /**
     * Each value is either a single String or, once a key has been added twice, a HashSet of
     * Strings. getHeader() relies on exactly these two shapes.
     */
    private HashMap fHeaders;

    /**
     * We will cache the actual header previously assembled from fHeaders.
     * Invalidated whenever a header value is set or added.
     */
    private String fAssembledHeader = null;

    /**
     * Constructs a response wrapper initializing the data record fields.
     */
    ResponseWrapper() {
        // The constructor calls the overridable setStatusCode. In NullResponseWrapper that
        // override does nothing, so the fields keep Java's defaults there: status 0 and a null
        // message.
        setStatusCode(kDefaultStatusCode, null);
        fContentType = kDefaultContentType;

        fHeaders = new HashMap();

    }

    // ******************** Setters ********************

    /**
     * Sets the status code and the message for this response.
     * @param sc is the status code to set.
     * @param msg is the message to set, if null, gets default for that
     * status code. If no message can be obtained, this will be "Unknown".
     */
    void setStatusCode(int sc, String msg) {
        fStatusCode = sc;
        if (msg == null) {
            // With no message given, the phrase is looked up by code. For example, 404 gives "Not
            // Found", while 299 is not in the table and ends up as "Unknown".
            fMessage = (String) kDefaultMessages.get(new Integer(sc));
        } else {
            fMessage = msg;
        }
        if (fMessage == null) {
            fMessage = kUnknownMessage;
        }

    }

    /**
     * Sets the content type for this response.
     */
    void setContentType(String contentType) {
        fContentType = contentType;
    }

    /**
     * Add a new value to the specified header, or
     * if this header did not exist before,
     * the specified key/value pair becomes the value of the
     * new header. If a header already existed, the new value
     * is appended to the list of values with that key.
     */
    void addHeader(String key, String value) {
        // Invalidate cached header
        fAssembledHeader = null;
        if (fHeaders.containsKey(key)) {
            // We have some values already
            Object old = fHeaders.get(key);
            // The first repeat of a key turns the single String into a set. Because it is a set,
            // adding the same value twice keeps only one copy, and the original order of values is
            // lost.
            if (old instanceof String) {
                // There is only one value, and it is a string.
                HashSet newEntry = new HashSet();
                newEntry.add(old);
                newEntry.add(value);
                fHeaders.put(key, newEntry);
            } else {
                ((HashSet) old).add(value);
            }
        } else {
            // Just set the value without overwriting
            fHeaders.put(key, value);
        }
    }

    /**
     * Set the header field to containt the specified single value,
     * and overwrite any other value.
     */
    void setHeader(String key, String value) {
        // Invalidate cached header
        fAssembledHeader = null;
        // Replacing a set with a single String resets the key to one value. A later addHeader on
        // that key then starts a new set.
        fHeaders.put(key, value);
    }

    // ******************** Getters ********************
    /**
     * @return the status code.
     */
    public int getStatusCode() {
        return fStatusCode;
    }

    /**
     * @return the message.
     */
    public String getMessage() {
        return fMessage;
    }

    /**
     * @return the content type.
     */
    public String getContentType() {
        return fContentType;
    }

    /**
     * @return the header the way it would appear in a real HTTP message.
     * The header lines are terminated by '\n'. A header with several values
     * is written as one line per value.
     */
    public String getHeader() {
        // The assembled header is cached until the next addHeader or setHeader. Line order follows
        // HashMap iteration order, not insertion order. With no headers the result is an empty
        // string.
        if (fAssembledHeader == null) {
            StringBuffer buf = new StringBuffer();
            Iterator itr = fHeaders.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                String key = (String) entry.getKey();
                Object val = entry.getValue();
                if (val instanceof String) {
                    buf.append(key).append(": ").append((String) val).append('\n');
                } else {
                    Iterator values = ((HashSet) val).iterator();
                    while (values.hasNext()) {
                        buf.append(key).append(": ").append((String) values.next()).append('\n');
                    }
                }
            }
            fAssembledHeader = buf.toString();
        }
        return fAssembledHeader;
    }
}
